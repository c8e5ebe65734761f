/*
 * Lets a signed-in user change their password, validating the form on this screen before calling
 * the server. A tap on submit hides the keyboard, then runs the local checks, then the network
 * check, and only then sends the request with the stored token and user id. The reply is handled
 * on the main thread. A success status saves the new password into libFile and closes the screen,
 * while any other status or an error shows an alert and leaves the form as typed.
 */
package com.app.gdca

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.ActionBar
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import com.app.gdca.model.UserData
import com.app.gdca.network.APIClient
import com.app.gdca.network.ApiInterface
import com.app.gdca.util.Validator
import com.app.hy.util.NetWorkConnection
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_change_password.*

class ActivityChangePassword : ActivityBase() {

    private lateinit var user: UserData

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_change_password)
        // initData must run before initUi so the current user is loaded before any view is wired
        // up.
        initData()
        initUi()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The slide animation is set after super.onBackPressed so it applies to this closing
        // transition; finish() then ends the activity explicitly.
        overridePendingTransition(R.anim.slide_in_from_left_to_right, R.anim.slide_out_from_left_to_right)
        finish()
    }

    override fun initData() {
        super.initData()
        // If libFile is null or returns no current user, this throws and onCreate stops before the
        // UI is built.
        user = libFile?.getCurrentUser(applicationContext) ?: throw NullPointerException()
    }

    private fun initUi() {
        toolbar.navigationIcon = ContextCompat.getDrawable(applicationContext, R.mipmap.icon_header_back)
        setSupportActionBar(toolbar)
        if (supportActionBar != null)
            supportActionBar!!.title = ""
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME or ActionBar.DISPLAY_HOME_AS_UP)

        tvTitle.typeface = appData?.fontRegular
        etCurrPassword.typeface = appData?.fontRegular
        etNewPassword.typeface = appData?.fontRegular
        etConfirmPassword.typeface = appData?.fontRegular
        btnSubmit.typeface = appData?.fontRegular

        //*************************CLICK LISTENER*************************//

        btnSubmit.setOnClickListener {
            hideSoftKeyboard()
            // The network check is skipped whenever validation fails, so an invalid form never
            // reaches changePassword.
            if(validated()){
                if(NetWorkConnection.isNetworkConnected(applicationContext)){
                    changePassword()
                }else{
                    showOkAlertMessage(getString(R.string.txt_message), getString(R.string.txt_no_internet_connection), false)
                }
            }
        }
    }

    // Checks run in a fixed order and stop at the first failure, which gets its own snackbar. The
    // three fields must pass validateNameNotNull, the current password must equal the one held in
    // libFile, and the new and confirm fields must match. For example, an empty confirm field
    // reports the confirm error even if the current password is also wrong.
    private fun validated(): Boolean {
        if (!Validator.validateNameNotNull(etCurrPassword.text.toString())) {
            showSnackBar(findViewById<View>(R.id.clBack), getString(R.string.txt_err_curr_password))
            return false
        } else if (!Validator.validateNameNotNull(etNewPassword.text.toString())) {
            showSnackBar(findViewById<View>(R.id.clBack), getString(R.string.txt_err_new_password))
            return false
        } else if (!Validator.validateNameNotNull(etConfirmPassword.text.toString())) {
            showSnackBar(findViewById<View>(R.id.clBack), getString(R.string.txt_err_confirm_password))
            return false
        } else if(etCurrPassword.text.toString() != libFile?.password){
            showSnackBar(findViewById<View>(R.id.clBack), getString(R.string.txt_err_curr_password_match))
            return false
        } else if(etNewPassword.text.toString() != etConfirmPassword.text.toString()){
            showSnackBar(findViewById<View>(R.id.clBack), getString(R.string.txt_err_password_not_match))
            return false
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null && item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun changePassword() {
        rlAnimate.visibility = View.VISIBLE
        val apiService = APIClient.getClient().create(ApiInterface::class.java)
        // The `!!` on userId throws if libFile or its userId is null, before any request is made.
        apiService.changePassword("Bearer " + libFile?.token, etCurrPassword.text.toString(), etNewPassword.text.toString(), libFile?.userId!!)
                .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(Consumer<JsonObject> { result ->
                    rlAnimate.visibility = View.INVISIBLE
                    Log.v("IDM", "LOGIN RESPONSE : " + result.toString())

                    // Both 200 and 204 count as success; any other code shows the server's message
                    // field as the alert text.
                    if ((result["status_code"].asInt) == 200 || (result["status_code"].asInt) == 204) {
                        // The saved password is updated so later current-password checks on this
                        // screen compare against the new value.
                        libFile?.setPassword(etNewPassword.text.toString())
                        Toast.makeText(this@ActivityChangePassword, getString(R.string.txt_password_change_success), Toast.LENGTH_LONG).show()
                        // Leaving through onBackPressed reuses the same slide-out animation and
                        // finish().
                        onBackPressed()
                    } else {
                        showOkAlertMessage(getString(R.string.txt_failed), result["message"].asString, false)
                    }

                }, Consumer { t ->
                    rlAnimate.visibility = View.INVISIBLE
                    // The spinner is hidden first so the alert is not shown over the loading
                    // overlay.
                    showOkAlertMessage(getString(R.string.txt_failed), getString(R.string.txt_something_wrong), false)
                    t.printStackTrace()
                    Log.v("IDM", "LOGIN RESPONSE FAILED : " + t.localizedMessage)
                })
    }
}
