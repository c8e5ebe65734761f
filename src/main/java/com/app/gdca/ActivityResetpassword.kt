/*
 * Verifies the user's phone number with a Firebase SMS code and then moves on to the password
 * reset screen. onCreate reads the phone number, token and email from the intent and builds a
 * six-field code entry. It then starts verification, and the callbacks store the verification id
 * and resend token. A code is submitted either by the verify button or when typing fills the last
 * field. Both paths turn the stored id and six digits into a credential and sign in. On success
 * the activity signs straight back out and calls goToResetPassword1Screen with the three intent
 * values, and instant or auto-retrieved verification skips manual entry.
 */
package com.app.gdca

import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.support.v7.app.ActionBar
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.google.firebase.FirebaseException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_reset_password.*

class ActivityResetpassword : ActivityBase(), View.OnKeyListener,
    TextView.OnEditorActionListener, TextWatcher {
    // Set to true inside the sign-in success branch.
    private var isVerified = false
    private var mAuth: FirebaseAuth? = null
    private var mPhoneAuthProvider: PhoneAuthProvider? = null
    // True from the start of verification until onVerificationCompleted or onVerificationFailed
    // clears it.
    private var mVerificationInProgress = false
    private var mResendToken: PhoneAuthProvider.ForceResendingToken? = null
    private lateinit var phoneNumber: String
    private lateinit var token: String
    private lateinit var email: String

    // initUi fills the six slots in the order code1 to code6. allFilled throws if any slot is
    // still null, so the text watchers must not fire before initUi has run.
    private var codes = arrayOfNulls<EditText>(6)
    // These states are passed to updateUI, and only STATE_VERIFY_SUCCESS has a branch that runs
    // code.
    private val STATE_INITIALIZED = 1
    private val STATE_CODE_SENT = 2
    private val STATE_VERIFY_FAILED = 3
    private val STATE_VERIFY_SUCCESS = 4

    // Stays empty until onCodeSent stores the id that verifyPhoneNumberWithCode pairs with the
    // typed digits.
    private var mVerificationId: String = ""
    private var mCallbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks =
        object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

            // Firebase calls this when it verifies without manual entry, through instant
            // verification or SMS auto-retrieval. The supplied credential goes straight to
            // sign-in.
            override fun onVerificationCompleted(credential: PhoneAuthCredential) {
                Log.v("IDM", "onVerificationCompleted:${credential!!}")
                mVerificationInProgress = false
                updateUI(STATE_VERIFY_SUCCESS, credential)
                signInWithPhoneAuthCredential(credential)
            }

            // Only an invalid phone number or an exceeded quota shows a snackbar. Every other
            // failure is only logged.
            override fun onVerificationFailed(e: FirebaseException) {
                Log.v("IDM", "onVerificationFailed", e)
                mVerificationInProgress = false
                if (e is FirebaseAuthInvalidCredentialsException) {
                    showSnackBar(
                        findViewById(R.id.activityLayout),
                        getString(R.string.txt_invalid_phone)
                    )
                } else if (e is FirebaseTooManyRequestsException) {
                    Snackbar.make(
                        findViewById(R.id.activityLayout), "Quota exceeded.",
                        Snackbar.LENGTH_SHORT
                    ).show()
                }
            }

            override fun onCodeSent(
                verificationId: String?,
                token: PhoneAuthProvider.ForceResendingToken?
            ) {
                // The !! here throws on a null id before the id is stored.
                Log.d("IDM", "onCodeSent:${verificationId!!}")
                mVerificationId = verificationId
                mResendToken = token
                Toast.makeText(
                    this@ActivityResetpassword,
                    "Verification code has been sent on your given number",
                    Toast.LENGTH_LONG
                ).show()

            }

            override fun onCodeAutoRetrievalTimeOut(verificationId: String?) {
                super.onCodeAutoRetrievalTimeOut(verificationId)
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_password)
        mAuth = FirebaseAuth.getInstance()
        mPhoneAuthProvider = PhoneAuthProvider.getInstance()
        initData()
        initUi()
        // This has to run after initData, because phoneNumber is lateinit and is assigned there.
        // It runs on every onCreate, so a recreated activity starts a new verification.
        startPhoneNumberVerification(phoneNumber)

    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Plays the left-to-right slide while the screen closes.
        overridePendingTransition(R.anim.slide_in_from_left_to_right, R.anim.slide_out_from_left_to_right)
        finish()
    }
    override fun initData() {
        super.initData()
        // The fields are non-null, so a missing extra makes these assignments fail with a
        // null-check exception.
        phoneNumber = intent.getStringExtra("PHONE_NUMBER")
        token = intent.getStringExtra("TOKEN")
        email = intent.getStringExtra("EMAIL")
    }

    private fun initUi() {
        toolbar.navigationIcon = ContextCompat.getDrawable(applicationContext, R.mipmap.icon_header_back)
        setSupportActionBar(toolbar)
        supportActionBar?.title = ""
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME or ActionBar.DISPLAY_HOME_AS_UP)
        tvTitle.typeface = getAppData()?.fontRegular
        tvVerifyAcct.typeface = getAppData()?.fontRegular
        tvVerifyAcctMsg.typeface = getAppData()?.fontRegular
        tvVerifyAcctMsg.text = String.format(getString(R.string.txt_sent_sms),phoneNumber)
        tvEnterCode.typeface = getAppData()?.fontRegular
        codes[0] = findViewById<View>(R.id.code1) as EditText
        codes[0]?.typeface = getAppData()?.fontRegular
        codes[1] = findViewById<View>(R.id.code2) as EditText
        codes[1]?.typeface = getAppData()?.fontRegular
        codes[2] = findViewById<View>(R.id.code3) as EditText
        codes[2]?.typeface = getAppData()?.fontRegular
        codes[3] = findViewById<View>(R.id.code4) as EditText
        codes[3]?.typeface = getAppData()?.fontRegular
        codes[4] = findViewById<View>(R.id.code5) as EditText
        codes[4]?.typeface = getAppData()?.fontRegular
        codes[5] = findViewById<View>(R.id.code6) as EditText
        codes[5]?.typeface = getAppData()?.fontRegular
        // Only the last field gets the editor-action listener. onEditorAction returns true, which
        // consumes the keyboard action without doing anything else.
        codes[5]?.setOnEditorActionListener(this)
        // Every field shares this one watcher and key listener, so onTextChanged cannot tell which
        // field changed and works from the current focus.
        for (code in codes) {
            code?.addTextChangedListener(this)
            code?.setOnKeyListener(this)
        }
        btnVerify.typeface = getAppData()?.fontRegular
        btnVerify.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                hideSoftKeyboard()
                // If any field is empty, nothing happens and no message is shown.
                if (allFilled()) {
                    // The digits are joined in field order, so fields holding 1, 2, 3, 4, 5 and 6
                    // give "123456".
                    val code: String =
                        (codes[0]?.getText().toString() + codes[1]?.getText().toString() + codes.get(2)
                            ?.getText().toString() + codes.get(3)?.getText().toString() + codes.get(4)
                            ?.getText().toString() + codes.get(5)
                            ?.getText().toString());
                    verifyPhoneNumberWithCode(mVerificationId, code)
                }
            }
        })
    }

    private fun startPhoneNumberVerification(phoneNumber: String) {
        // Firebase waits 60 seconds for auto-retrieval, and the callbacks are bound to this
        // activity's lifecycle.
        mPhoneAuthProvider?.verifyPhoneNumber(
            phoneNumber,  // Phone number to verify
            60,  // Timeout duration
            TimeUnit.SECONDS,  // Unit of timeout
            this,  // Activity (for callback binding)
            mCallbacks
        ) // OnVerificationStateChangedCallbacks

        mVerificationInProgress = true
    }

    // Only the success branch runs code, and it just logs when an SMS code is present. It does not
    // fill the entry fields.
    private fun updateUI(uiState: Int, cred: PhoneAuthCredential?) {
        when (uiState) {
            STATE_INITIALIZED -> {

            }

            STATE_CODE_SENT -> {

            }

            STATE_VERIFY_FAILED -> {

            }

            STATE_VERIFY_SUCCESS -> {
                if (cred != null) {
                    Log.v("IDM", "CODE OTP : CRED");
                    if (cred.smsCode != null) {
                        Log.v("IDM", "CODE OTP : OTP received");
                        val code = cred.smsCode
                    }
                }
            }

            else -> {}
        }


    }


    private fun verifyPhoneNumberWithCode(verificationId: String, code: String) {
        // A wrong code is reported through the failure branch of signInWithPhoneAuthCredential.
        val credential = PhoneAuthProvider.getCredential(verificationId, code)
        signInWithPhoneAuthCredential(credential)
    }




    // Returns false, so the key still gets its normal handling after the focus move.
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {

        // On delete in an empty field, move focus to the previous field and pass the key on
        if ((v as EditText).getText().length === 0 && keyCode == KeyEvent.KEYCODE_DEL) {
            if (event?.getAction() === KeyEvent.ACTION_DOWN) {
                // Searches for the field to the left and replays the delete on it. For example,
                // pressing delete in empty field 3 moves focus to field 2 and removes its digit.
                val editTxt = currentFocus.focusSearch(View.FOCUS_LEFT)
                if (editTxt is EditText) {
                    editTxt.requestFocus()
                    editTxt.dispatchKeyEvent(event)
                }
            }
        }
        return false
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        if (!allFilled()) {
            resetCoupon()
        }

        var next: View? = null;
        var key: Boolean = false;
        // A case of before < count means characters were added. Typing one digit into an empty
        // field gives before 0 and count 1, so focus moves right. A deletion gives before 1 and
        // count 0, so focus stays.
        if (before < count) {
            next = currentFocus.focusSearch(View.FOCUS_RIGHT)
            key = true;
        }
        // Auto-submit happens only when no view to the right was found, as when typing in the last
        // field, and all six fields hold text.
        if(next != null){
            next?.requestFocus()
        }else {
            if (key && allFilled()) {
                val code: String =
                    (codes[0]?.getText().toString() + codes[1]?.getText().toString() + codes.get(2)
                        ?.getText().toString() + codes.get(3)?.getText().toString() + codes.get(4)
                        ?.getText().toString() + codes.get(5)
                        ?.getText().toString());

                verifyPhoneNumberWithCode(mVerificationId, code)
            }
        }
    }

    private fun resetCoupon() {

    }

    // Throws NullPointerException if any slot has not been assigned yet. Otherwise returns false
    // as soon as one field is empty, because the && keeps full false.
    @Throws(NullPointerException::class)
    private fun allFilled(): Boolean {
        var full = true;
        for (code: EditText? in codes) {
            val text: Editable? = code?.getText();
            if (text != null) {
                full = full && text.length > 0;
            } else {
                throw  NullPointerException();
            }
        }
        return full;
    }

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        return true;
    }

    override fun afterTextChanged(s: Editable?) {
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The toolbar's home arrow goes through onBackPressed, so it closes with the same slide
        // animation.
        if (item != null && item.itemId ===android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    private fun signInWithPhoneAuthCredential(credential: PhoneAuthCredential) {

        // The rlAnimate overlay is shown while sign-in runs, and the completion listener hides it
        // on both success and failure.
        findViewById<RelativeLayout>(R.id.rlAnimate).visibility=View.VISIBLE;

        mAuth = FirebaseAuth.getInstance()
        // Passing the activity to addOnCompleteListener scopes the listener to the activity's
        // lifecycle.
        mAuth?.signInWithCredential(credential)?.addOnCompleteListener(this) { task ->
            findViewById<RelativeLayout>(R.id.rlAnimate).visibility=View.GONE;
            if (task.isSuccessful) {
                // Sign in success
                Log.d("IDM", "signInWithCredential:success")
                Toast.makeText(
                    this, getString(R.string.txt_successfully_verified_phone),
                    Toast.LENGTH_LONG
                ).show()

                isVerified = true;
                // Signs out right after success, so no Firebase session stays active when the next
                // screen opens.
                mAuth?.signOut();
                goToResetPassword1Screen(phoneNumber, token, email);
            } else {
                // Sign in failed, display a message
                Toast.makeText(this,
                    getString(R.string.txt_failed_verify_phone), Toast.LENGTH_LONG).show()
                Log.w("IDM", "signInWithCredential:failure", task.exception)
                if (task.exception is FirebaseAuthInvalidCredentialsException) {
                    // The verification code entered was invalid
                }
            }
        }
    }
}
