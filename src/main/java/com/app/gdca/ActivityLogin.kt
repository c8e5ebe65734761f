/*
 * Shows the login screen, applies fonts, wires navigation links and signs the user in. onCreate
 * sets the layout, then calls initData and initUi. initUi picks the dial code matching the
 * device's country and wires the login button, which hides the keyboard, runs validated() and,
 * only when a network connection exists, calls userLogin. userLogin sends email, password, device
 * token and "android" on an io thread and handles the reply on the main thread. A 200 status
 * stores the returned wrapper, user, token and credentials in libFile and routes by role and
 * product approval, while any other status or an error shows a failure alert.
 */
package com.app.gdca

import android.os.Bundle
import android.util.Log
import android.view.View

import com.app.gdca.network.APIClient
import com.app.gdca.network.ApiInterface
import com.app.gdca.util.Validator
import com.app.hy.util.NetWorkConnection

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_login.*

class ActivityLogin : ActivityBase() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        initData()
        initUi()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun initData() {
        super.initData()
    }

    private fun initUi() {
        val countryList = getCountryList()
        // Use the dial code of the country matching the device's ISO country code
        for (i in countryList.indices) {
            // The ISO code is upper-cased before comparing, so a device code "us" matches a list
            // entry "US"; if nothing matches, setCountryCode is never called and the country code
            // keeps its earlier value.
            if (libFile?.iSOCountryCode?.toUpperCase() == countryList[i].code) {
                libFile?.setCountryCode(countryList[i].dialCode)
                // Only the first match is used, so a later entry with the same code is ignored.
                break
            }
        }
        Log.v("IDM", "COUNTRY CODE : ${libFile?.countryCode}")
        tvTitle.typeface = appData?.fontRegular
        etEmail.typeface = appData?.fontRegular
        etPassword.typeface = appData?.fontRegular
        tvForgotPass.typeface = appData?.fontRegular
        tvForgotPass.setOnClickListener { goToForgotPasswordScreen() }
        btnLogin.typeface = appData?.fontRegular
        btnLogin.setOnClickListener {
            hideSoftKeyboard()
            if (validated()) {
                // Validation runs before the connectivity check, so an offline user with bad input
                // sees the snackbar rather than the no-internet alert.
                if (NetWorkConnection.isNetworkConnected(applicationContext)) {
                    userLogin()
                } else {
                    showOkAlertMessage(
                        getString(R.string.txt_message),
                        getString(R.string.txt_no_internet_connection),
                        false
                    )
                }
            }
        }
        tvOr.typeface = appData?.fontRegular
        tvSignUpGuest.typeface = appData?.fontMedium
        tvSignUpGuest.setOnClickListener { goToGuestSignUpScreen() }
        ivInfo.setOnClickListener { goToGuestSignUpInfoScreen() }
        tvNoAcct.typeface = appData?.fontRegular
        tvSignUp.typeface = appData?.fontMedium
        tvSignUp.setOnClickListener { goToSignUpScreen(false) }
    }

    // The checks stop at the first failure, so only one snackbar appears; for example, an empty
    // email field shows txt_err_email and the format check is skipped.
    private fun validated(): Boolean {
        if (!Validator.validateNameNotNull(etEmail.text.toString())) {
            showSnackBar(coordlayout, getString(R.string.txt_err_email))
            return false
        }
        if (!Validator.validateEmail(etEmail.text.toString())) {
            showSnackBar(coordlayout, getString(R.string.txt_err_valid_email))
            return false
        }
        if (!Validator.validateNameNotNull(etPassword.text.toString())) {
            showSnackBar(coordlayout, getString(R.string.txt_err_password))
            return false
        }
        return true
    }

    private fun userLogin() {
        // The progress overlay shown here is hidden again in both the success and the error
        // callback.
        rlAnimate.visibility = View.VISIBLE
        val apiService = APIClient.getClient().create(ApiInterface::class.java)
        val userLoginCall = apiService.userLogin(
            etEmail.text.toString(), etPassword.text.toString(),
            libFile?.deviceToken!!, "android"
        )
        // The request runs on the io scheduler, and both callbacks are delivered on the main
        // thread because they change views and show dialogs.
        userLoginCall.observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ userWrapper ->
                rlAnimate.visibility = View.INVISIBLE
                Log.v("IDM", "LOGIN RESPONSE : ${userWrapper.statusCode}")
                // Only status 200 counts as success; any other code shows the message sent back in
                // the wrapper.
                if (userWrapper.statusCode == 200) {
                    libFile?.setCurrentUserWrapper(userWrapper, applicationContext)
                    libFile?.setCurrentUser(userWrapper.user, applicationContext)
                    libFile?.setToken(userWrapper.token)
                    libFile?.setEmail(userWrapper.user.email)
                    // The password is read from the field again when the reply arrives, not taken
                    // from the request.
                    libFile?.setPassword(etPassword.text.toString())
                    libFile?.setUserId(userWrapper.user.id.toString())
                    // The role comparison ignores case, so "guest" also goes straight to the main
                    // screen.
                    if (userWrapper.user.systemRole.equals("Guest",true)) {
                        goToMainScreen()
                    } else {
                        // Non-guest users need at least one approved product
                        var isApproved = false
                        // One product marked "Approved", in any letter case, is enough; an empty
                        // product list leaves isApproved false and leads to the pending approval
                        // screen.
                        for (productInformation in userWrapper.user.alProductInfo) {
                            if (productInformation.approvalStatus.equals("Approved",true)) {
                                isApproved = true
                                break
                            }
                        }
                        if (isApproved) {
                            goToMainScreen()
                        } else {
                            goToPendingProfileApprovalScreen()
                        }
                    }
                } else {
                    showOkAlertMessage(
                        getString(R.string.txt_failed),
                        userWrapper.message, false
                    )
                }
            }, { throwable ->
                rlAnimate.visibility = View.INVISIBLE
                // Every failure, such as a lost connection or a parse error, gets the same generic
                // alert; the details go only to the log.
                showOkAlertMessage(
                    getString(R.string.txt_failed),
                    getString(R.string.txt_something_wrong), false
                )
                throwable.printStackTrace()
                Log.v("IDM", "LOGIN RESPONSE FAILED : ${throwable.localizedMessage}")
            })
    }
}
