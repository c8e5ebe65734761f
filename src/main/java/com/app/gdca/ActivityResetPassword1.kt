/*
 * Resets a password: reads the phone number, token and email from the launching intent, and reuses
 * the change-password layout with its third field hidden, so the user types one new password
 * twice. On submit the input is checked locally, connectivity is checked, and the reset request
 * runs on an IO thread, with its result delivered back on the main thread. A 200 response is saved
 * through libFile and routes the user to the main screen or the pending-approval screen. initData
 * runs in onCreate before initUi, so the lateinit fields are set before any submit can read them.
 */
package com.app.gdca

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.ActionBar
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView

import com.app.gdca.model.ProductInformation
import com.app.gdca.network.APIClient
import com.app.gdca.network.ApiInterface
import com.app.gdca.util.Validator
import com.app.hy.util.NetWorkConnection

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ActivityResetPassword1 : ActivityBase() {
    private lateinit var phoneNumber: String
    private lateinit var token: String
    private lateinit var email: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)
        initData()
        initUi()
    }

    /**
     * The toolbar home button also lands here, so both ways out play the same slide animation.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.slide_in_from_left_to_right, R.anim.slide_out_from_left_to_right)
        finish()
    }

    override fun initData() {
        super.initData()
        // The extras are read by fixed keys, and the sender must put "PHONE_NUMBER", "TOKEN" and
        // "EMAIL" under the same names.
        phoneNumber=intent.getStringExtra("PHONE_NUMBER")
        token=intent.getStringExtra("TOKEN")
        email=intent.getStringExtra("EMAIL")
    }

    private fun initUi() {
        val toolbar: Toolbar =findViewById(R.id.toolbar)
        toolbar.navigationIcon = ContextCompat.getDrawable(applicationContext, R.mipmap.icon_header_back)
        setSupportActionBar(findViewById(R.id.toolbar))
        if (supportActionBar != null) {
            supportActionBar!!.title = ""
        }
        if (supportActionBar != null) {
            // Showing home-as-up draws the back arrow, and its taps arrive as android.R.id.home in
            // onOptionsItemSelected.
            supportActionBar!!.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP or ActionBar.DISPLAY_SHOW_HOME)
        }

        findViewById<TextView>(R.id.tvTitle).typeface = appData?.fontRegular
        findViewById<TextView>(R.id.tvTitle).text = getString(R.string.txt_reset_password)
        findViewById<EditText>(R.id.etCurrPassword).typeface = appData?.fontRegular
        // etCurrPassword holds the new password and etNewPassword holds its confirmation, whatever
        // their ids say.
        findViewById<EditText>(R.id.etCurrPassword).hint = getString(R.string.txt_password)
        findViewById<EditText>(R.id.etNewPassword).typeface = appData?.fontRegular
        findViewById<EditText>(R.id.etNewPassword).hint = getString(R.string.txt_confirm_password)
        findViewById<EditText>(R.id.etConfirmPassword).typeface = appData?.fontRegular
        findViewById<EditText>(R.id.etConfirmPassword).visibility = View.GONE
        findViewById<Button>(R.id.btnSubmit).typeface = appData?.fontRegular
        findViewById<Button>(R.id.btnSubmit).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                hideSoftKeyboard()
                // No request is sent unless validation passes and a connection is present, and
                // each failure shows its own message.
                if (validated()) {
                    if (NetWorkConnection.isNetworkConnected(applicationContext)) {
                        changePassword()
                    } else {
                        showOkAlertMessage(getString(R.string.txt_message), getString(R.string.txt_no_internet_connection), false)
                    }
                }
            }
        })
    }

    private fun validated(): Boolean {
        // Checks stop at the first failure and show one snackbar on clBack; for example, "abc" and
        // "abd" both pass the two non-empty checks, then fail the match check with
        // txt_err_password_match.
        if (!Validator.validateNameNotNull(findViewById<EditText>(R.id.etCurrPassword).text.toString())) {
            showSnackBar(findViewById(R.id.clBack), getString(R.string.txt_err_password))
            return false
        }
        if (!Validator.validateNameNotNull(findViewById<EditText>(R.id.etNewPassword).text.toString())) {
            showSnackBar(findViewById(R.id.clBack), getString(R.string.txt_err_confirm_pass))
            return false
        }
        if (findViewById<EditText>(R.id.etNewPassword).text.toString() != findViewById<EditText>(R.id.etCurrPassword).text.toString()) {
            showSnackBar(findViewById(R.id.clBack), getString(R.string.txt_err_password_match))
            return false
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return if (item != null && item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    private fun changePassword() {
        // rlAnimate acts as a busy overlay for the whole request and is hidden again in both the
        // success and the error callback.
        findViewById<RelativeLayout>(R.id.rlAnimate).visibility = View.VISIBLE
        val apiService = APIClient.getClient().create(ApiInterface::class.java)

        // The email and token from the intent are sent with both typed fields, the stored device
        // token and the platform "android"; observing on the main thread lets the callbacks touch
        // views directly.
        apiService.resetPassword(email, findViewById<EditText>(R.id.etCurrPassword).text.toString(), findViewById<EditText>(R.id.etNewPassword).text.toString(),token,libFile?.deviceToken!!, "android")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                findViewById<RelativeLayout>(R.id.rlAnimate).visibility = View.INVISIBLE
                Log.v("IDM", "RESET PASSWORD RESPONSE : " + it.statusCode)
                // Only status 200 counts as success, and any other code shows the server's own
                // message instead.
                if (it.statusCode == 200) {
                    libFile?.setCurrentUserWrapper(it, applicationContext)
                    libFile?.setCurrentUser(it.user, applicationContext)
                    libFile?.setToken(it.token)
                    libFile?.setEmail(it.user.email)
                    // The saved password is the first field's text, which validation has already
                    // made equal to the second.
                    libFile?.setPassword(findViewById<EditText>(R.id.etCurrPassword).text.toString())
                    libFile?.setUserId(it?.user?.id.toString())
                    // Only users with at least one approved product reach the main screen
                    var isProductValid: Boolean = false
                    for (info: ProductInformation in it.user.alProductInfo) {
                        // The comparison ignores case, so "APPROVED" also counts; an empty product
                        // list leaves the flag false and routes to the pending screen.
                        if (info.approvalStatus.equals("Approved",true)) {
                            isProductValid = true
                            break
                        }
                    }
                    if (!isProductValid) {
                        goToPendingProfileApprovalScreen()
                    } else {
                        goToMainScreen()
                    }
                } else {
                    showOkAlertMessage(getString(R.string.txt_failed), it.message, false)
                }
            }, {
                // This branch handles network or parsing errors, where no server message exists,
                // so a generic failure text is shown.
                findViewById<RelativeLayout>(R.id.rlAnimate).visibility = View.INVISIBLE
                showOkAlertMessage(getString(R.string.txt_failed), getString(R.string.txt_something_wrong), false)
                it.printStackTrace()
                Log.v("IDM", "RESET PASSWORD RESPONSE FAILED : " + it.localizedMessage)
            })

    }
}
