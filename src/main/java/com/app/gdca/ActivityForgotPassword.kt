/*
 * Collects an email and a phone number with a dial code, checks them, and sends them to the server
 * in a forgot-password request. Tapping the dial code goes to a country screen, and its result,
 * handled in onActivityResult, replaces the dial code shown. Tapping the get-code button hides the
 * keyboard, runs validated(), checks the network and then calls forgotPassword(). That method
 * shows a loading view, joins dial code and phone with a hyphen, and subscribes on an IO thread
 * with results delivered on the main thread. A 200 status_code leads on to the reset screen with
 * the phone, token and email, and the single disposable field lets onDestroy cancel the request.
 */
package com.app.gdca

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.ActionBar
import android.util.Log
import android.view.MenuItem
import android.view.View

import com.app.gdca.model.CountryList
import com.app.gdca.network.APIClient
import com.app.gdca.network.ApiInterface
import com.app.gdca.util.Validator
import com.app.hy.util.NetWorkConnection
import com.google.gson.JsonObject

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_forgot_password.*

class ActivityForgotPassword : ActivityBase() {

    // The pending forgot-password request, dropped when the screen is destroyed.
    private var disposable: Disposable? = null

    /*
    *  ----------------------------------------------------------------------------------------------------
    *                                       ACTIVITY LIFE CYCLE
    *  ----------------------------------------------------------------------------------------------------
    * */

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // initUi reads toolbar, tvCountryCode and the other synthetic views, which exist only once
        // this layout is set, so it must stay after this call.
        setContentView(R.layout.activity_forgot_password)

        // Initialise Objects
        initData()

        // Initialise UserInterface
        initUi()
    }

    override fun onDestroy() {
        // Disposing the pending request keeps its callbacks from touching this screen's views
        // after it is destroyed.
        disposable?.dispose()
        super.onDestroy()
    }

    override fun onBackPressed()
    {
        super.onBackPressed()
        // Sets the slide animation used as this screen closes, both for the back key and for the
        // toolbar home button.
        overridePendingTransition(R.anim.slide_in_from_left_to_right,R.anim.slide_out_from_left_to_right)
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 1: country picker
        if (resultCode == Activity.RESULT_OK && requestCode == 1)
        {
            // Only the picked country's dialCode is kept, overwriting the default code set in
            // initUi.
            val countryList = (data?.getSerializableExtra("SELECTED_COUNTRY")) as CountryList
            tvCountryCode.text = countryList.dialCode
        }
    }

    /*
    *  ----------------------------------------------------------------------------------------------------
    *                                      INITIALISE DATA & USER INTERFASE
    *  ----------------------------------------------------------------------------------------------------
    * */

    override fun initData()
    {
        super.initData()
    }


    /**
     * Method to Initialise UI
     */
    private fun initUi() {

    
        toolbar.navigationIcon = ContextCompat.getDrawable(applicationContext,R.mipmap.icon_header_back)
        
        
        setSupportActionBar(toolbar)
        supportActionBar?.title = ""
        // Shows the home button, whose android.R.id.home press onOptionsItemSelected routes to
        // onBackPressed, so it closes the screen like the back key.
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP or ActionBar.DISPLAY_SHOW_HOME)

        
        tvTitle.typeface=appData?.fontRegular
        etEmail.typeface=appData?.fontRegular
        etPhone.typeface=appData?.fontRegular
        tvCountryCode.typeface=appData?.fontRegular

        // Starts with the default country code from libFile until a country is picked.
        tvCountryCode.text                  =   libFile?.countryCode


        tvCountryCode.setOnClickListener(object : View.OnClickListener {

            override fun onClick(view: View) {
                goToCountryListScreen()
            }

        })

        btnGetCode.typeface                 =   appData?.fontRegular
        btnGetCode.setOnClickListener(object : View.OnClickListener {

            override fun onClick(view: View) {
                hideSoftKeyboard()
                // The request is sent only when every check passes and a connection exists;
                // otherwise a snack bar or an alert says why.
                if (validated()) {
                    if (NetWorkConnection.isNetworkConnected(applicationContext)) {
                        forgotPassword()
                    } else {
                        showOkAlertMessage(getString(R.string.txt_message),getString(R.string.txt_no_internet_connection),false)
                    }
                }
            }
        })
    }

    /**
     * Method to validate
     */
    private fun validated(): Boolean {

        // Checks run in order and stop at the first failure, so only one message shows at a time;
        // an empty email shows txt_err_email and skips the format check. The phone is only checked
        // for being non-empty.
        if (!Validator.validateNameNotNull(etEmail.text.toString())) {
            showSnackBar(rlContainer,getString(R.string.txt_err_email))
            return false
        }

        if (!Validator.validateEmail(etEmail.text.toString())) {
            showSnackBar(rlContainer,getString(R.string.txt_err_valid_email))
            return false
        }

        if (!Validator.validateNameNotNull(etPhone.text.toString())) {
            showSnackBar(rlContainer,getString(R.string.txt_err_phone))
            return false
        }

        return true
    }


    /*
    *  ----------------------------------------------------------------------------------------------------
    *                                             USER DEFINED METHODS
    *  ----------------------------------------------------------------------------------------------------
    * */

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return if (item != null && item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else super.onOptionsItemSelected(item)
    }

    /**
     * sending Forgot Password request to Server
     */
    private fun forgotPassword()
    {
        rlAnimate.visibility                   =   View.VISIBLE
        val apiService                          =   APIClient.getClient().create(ApiInterface::class.java)
        // For example, dial code "+44" and phone "7000" give "+44-7000", and this same string is
        // passed on to the reset screen.
        val phone                               =   tvCountryCode.text.toString()+"-"+etPhone.text.toString()
        val call                                =   apiService.forgotPassword(etEmail.text.toString(),phone)
        // The call runs on an IO thread while results are observed on the main thread, so both
        // callbacks can change views directly.
        disposable = call.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(object : Consumer<JsonObject> {

            @Throws(Exception::class)
            override fun accept(result: JsonObject) {

                rlAnimate.visibility           =   View.INVISIBLE
                Log.v("IDM", "FORGOT PASSWORD RESPONSE : " + result.get("status_code"))
                // Only status_code 200 counts as success, and only then is token read; any other
                // code shows the server's message field.
                if (result.get("status_code").asInt == 200) {
                    val forgotToken                 =   result.get("token").asString
                    goToResetPasswordScreen(phone,forgotToken,etEmail.text.toString())
                } else {
                    showOkAlertMessage(getString(R.string.txt_failed),result.get("message").asString,false)
                }
            }
        }, Consumer { throwable ->

            rlAnimate.visibility               =   View.INVISIBLE
            // Network or parsing errors hide the loading view and show a generic message instead
            // of any server text.
            showOkAlertMessage(getString(R.string.txt_failed),getString(R.string.txt_something_wrong),false)
            throwable.printStackTrace()
            Log.v("IDM", "FORGOT PASSWORD RESPONSE FAILED : " + throwable.localizedMessage)
        })

    }
}
