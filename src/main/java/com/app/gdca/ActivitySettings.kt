/*
 * Shows a settings screen whose two switches for email and push notifications start from the
 * stored current user, and sends the chosen values to the server when the save menu item is tapped
 * while a network is connected. The request runs on an io scheduler and its result is handled on
 * the main thread. On success the new values are written back into the stored user and the screen
 * closes. A 401 error starts refreshToken, and getRefreshedToken, registered through
 * setTokenCallBack, stores the token it receives and repeats the request.
 */
package com.app.gdca

import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.ActionBar
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View

import com.app.gdca.model.UserData
import com.app.gdca.network.APIClient
import com.app.gdca.network.ApiInterface
import com.app.hy.util.NetWorkConnection

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_settings.*

import retrofit2.HttpException

class ActivitySettings : ActivityBase(), TokenCallBack {

    /**
     * Loaded in initData and changed only after the server confirms a save; because it is
     * lateinit, reading it before initData throws.
     */
    private lateinit var user:UserData

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        // Registers this activity so that getRefreshedToken receives the new token after
        // refreshToken.
        setTokenCallBack(this)
        // initData must run before initUi, because initUi reads user.
        initData()
        initUi()
    }

    /**
     * A successful save also calls this method, so that path closes the screen with the same slide
     * animation.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.slide_in_from_left_to_right,
            R.anim.slide_out_from_left_to_right)
        this.finish()
    }

    override fun getRefreshedToken(result: String) {
        getLibFile()?.setToken(result)
        setNotificationPreference()
    }

    override fun initData() {
        super.initData()
        // The !! throws if getLibFile() or getCurrentUser yields null, so the screen cannot open
        // without a stored user.
        user = getLibFile()?.getCurrentUser(applicationContext)!!
    }

    private fun initUi() {
        toolbar.navigationIcon = ContextCompat.getDrawable(applicationContext, R.mipmap.icon_header_back)
        setSupportActionBar(toolbar)
        supportActionBar?.title = ""
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME or ActionBar.DISPLAY_HOME_AS_UP)


        tvTitle.typeface = getAppData()?.fontRegular
        tvEmailPref.typeface = getAppData()?.fontRegular
        tvEmailPrefMsg.typeface = getAppData()?.fontRegular
        tvNotificationPref.typeface = getAppData()?.fontRegular
        tvNotificationPrefMsg.typeface = getAppData()?.fontRegular
        tvVersion.typeface = getAppData()?.fontRegular

        try{
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            val version = pInfo.versionName
            tvVersion.text = "v$version"
        }catch (e:PackageManager.NameNotFoundException){
            e.printStackTrace()
        }
        // The match ignores letter case, so "on" checks the switch, while any other value such as
        // "OFF" leaves it unchecked.
        if(user.emailNotification.equals("ON", true)){
            swEmail.isChecked = true
        }else{
            swEmail.isChecked = false
        }
        if(user.pushNotification.equals("ON", true)){
            swNotification.isChecked = true
        }else{
            swNotification.isChecked = false
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_setting, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null && item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        if (item != null && item.itemId == R.id.action_save) {
            // When offline, tapping save shows an alert and sends nothing.
            if(NetWorkConnection.isNetworkConnected(applicationContext)){
                setNotificationPreference()
            }else {
                val mess = getString(R.string.txt_message)
                val noInternetConnection = getString(R.string.txt_no_internet_connection)
                showOkAlertMessage(mess, noInternetConnection, false)
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun setNotificationPreference(){
        // The progress overlay stays visible until a response arrives or an error other than 401
        // hides it.
        rlAnimate.visibility = View.VISIBLE
        val apiInterface = APIClient.getClient().create(ApiInterface::class.java)
        val authorization = "Bearer "+getLibFile()?.token
        var emailPreference = ""
        var pushPreference = ""
        // The server receives each switch state as the string "ON" or "OFF", not as a boolean.
        pushPreference = if(swNotification.isChecked){
            "ON"
        }else{
            "OFF"
        }
        emailPreference = if(swEmail.isChecked){
            "ON"
        }else{
            "OFF"
        }

        // userId goes through toInt and !!, so a missing or non-numeric id throws before any
        // request is made.
        apiInterface.setNotificationPreference(authorization,
            getLibFile()?.userId?.toInt()!!, pushPreference, emailPreference)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(Consumer { response ->
                rlAnimate.visibility = View.GONE
                Log.v("IDM", "NOTIFICATION PREFERENCE RESPONSE : $response")
                val statusCode = response["status_code"]
                // Only status_code 200 in the response body counts as success; any other code
                // shows the server's message field.
                if(statusCode.asInt == 200){
                    val preferenceData = response.getAsJsonObject("preferenceData")
                    // The stored user is updated from the switch values that were sent, not from
                    // preferenceData.
                    user.emailNotification = emailPreference
                    user.pushNotification = pushPreference
                    getLibFile()?.setCurrentUser(user, applicationContext)
                    onBackPressed()
                }else{
                    val failed = getString(R.string.txt_failed)
                    val mess = response["message"].asString
                    showOkAlertMessage(failed, mess, false)
                }

            }, Consumer { e->
                // Errors without an HTTP response (e.g. timeouts) fall through to the generic message
                val error = e as? HttpException
                // On a 401 the overlay stays up while the token is refreshed, and
                // getRefreshedToken then calls this method again with the current switch states.
                if(error?.code()==401){
                    rlAnimate.visibility = View.VISIBLE
                    refreshToken()
                }else {
                    rlAnimate.visibility = View.GONE
                    val failed = getString(R.string.txt_failed)
                    val errorMsg = getString(R.string.txt_something_wrong)
                    showOkAlertMessage(failed, errorMsg, false)
                }
                e.printStackTrace()
                Log.v("IDM", "NOTIFICATION PREFERENCE RESPONSE FAILED : "+e.localizedMessage)
            })
    }
}
