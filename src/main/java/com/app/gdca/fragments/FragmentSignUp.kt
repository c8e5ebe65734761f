/*
 * Collects email, password and a country-coded phone number, proves the phone through Firebase
 * phone auth, then asks the server about the email before moving the host's view pager to page 1.
 * Get OTP starts verification, and mCallbacks either stores a verification id for the Verify
 * button or signs in directly when Firebase supplies the credential itself. A successful sign-in
 * sets the shared isVerified flag, which phone edits and country changes clear again. Sign Up
 * checks every field and that flag, copies the fields into the host's signUpData, and then runs
 * the team-member check, which repeats through getRefreshedToken after a 401.
 */
package com.app.gdca.fragments

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.app.gdca.ActivitySignUp
import com.app.gdca.R
import com.app.gdca.TokenCallBack
import com.app.gdca.model.CountryList
import com.app.gdca.model.UserWrapper
import com.app.gdca.network.APIClient
import com.app.gdca.network.ApiInterface
import com.app.gdca.util.Validator
import com.app.hy.util.NetWorkConnection
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import retrofit2.HttpException

/**
 * Every cast of activity to ActivitySignUp assumes that activity hosts this fragment; any other
 * host makes the cast throw ClassCastException.
 */
class FragmentSignUp : FragmentBase(), TokenCallBack {

    /**
     * Arrives through the TokenCallBack registered in onCreateView; the token is stored before the
     * team-member check runs again with the email currently in etEmail.
     */
    override fun getRefreshedToken(result: String) {
        libFile?.setToken(result)
        checkTeamMember()
    }

    companion object {
        fun createInstance(): FragmentSignUp {
            return FragmentSignUp()
        }
    }

    private lateinit var etEmail: EditText
    private lateinit var etPassword: EditText
    private lateinit var tvCountryCode: TextView
    private lateinit var etPhone: EditText
    private lateinit var etOtp: EditText
    private lateinit var tvGetOtp: TextView
    private lateinit var tvVerifyOtp: TextView
    private lateinit var btnSignUp: Button
    private lateinit var rlAnimate: RelativeLayout
    /**
     * uiState codes for updateUI; the verification callbacks in this class pass only
     * STATE_VERIFY_SUCCESS.
     */
    private val STATE_INITIALIZED = 1
    private val STATE_CODE_SENT = 2
    private val STATE_VERIFY_FAILED = 3
    private val STATE_VERIFY_SUCCESS = 4

    /**
     * Set by onCodeSent and read when Verify is pressed; a second Get OTP overwrites it, so only
     * the code from the latest send can match.
     */
    private var mVerificationId: String = ""
    private var mPhoneAuthProvider: PhoneAuthProvider? = null
    private var mResendToken: PhoneAuthProvider.ForceResendingToken? = null
    private var mVerificationInProgress = false

    private var mAuth: FirebaseAuth? = null
    /**
     * The gate checked last in validated: set by a successful credential sign-in or by validated
     * itself for unchanged stored data, and cleared by any phone edit or country pick.
     */
    private var isVerified = false
    /**
     * Holds the team-member request so onDestroy can dispose it.
     */
    private var teamMemberCheck: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Inflated with no parent, so the root's layout params from the XML are not applied
        // against the container.
        layoutView = inflater.inflate(R.layout.fragment_signup, null)
        setTokenCallBack(this)
        mAuth = FirebaseAuth.getInstance()
        // Drops any existing Firebase session, so the phone sign-in starts from no signed-in user;
        // signInWithPhoneAuthCredential signs out again once it succeeds.
        mAuth?.signOut()
        mPhoneAuthProvider = PhoneAuthProvider.getInstance()
        initData()
        // Runs after layoutView is assigned, because every lookup in initUi reads from it.
        initUi()
        return layoutView
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 1 with RESULT_OK is handled; the selected CountryList's dial code
        // replaces the prefix shown before the number.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            val countryList = data?.getSerializableExtra("SELECTED_COUNTRY") as CountryList
            tvCountryCode.text = countryList.getDialCode()
            // Another dial code is another number: it needs verifying again
            isVerified = false
        }
    }

    override fun initData() {
        super.initData()
    }

    /**
     * Finds each view, sets the regular font, and wires the buttons; required fields get a hint
     * ending in a red asterisk.
     */
    private fun initUi() {

        etEmail = layoutView?.findViewById(R.id.etEmail) as EditText
        etEmail.typeface = appData?.fontRegular
        val ssEmail = SpannableString(getString(R.string.txt_email) + "*")
        // The span covers only the last character: a hint "Email" becomes "Email*" of length 6, so
        // 5..6 colours just the asterisk.
        ssEmail.setSpan(ForegroundColorSpan(Color.RED), ssEmail.length - 1, ssEmail.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        etEmail.hint = ssEmail

        etPassword = layoutView?.findViewById(R.id.etPassword) as EditText
        etPassword.typeface = appData?.fontRegular
        val ssPassword = SpannableString(getString(R.string.txt_password) + "*")
        ssPassword.setSpan(ForegroundColorSpan(Color.RED), ssPassword.length - 1, ssPassword.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        etPassword.hint = ssPassword

        tvCountryCode = layoutView?.findViewById(R.id.tvCountryCode) as TextView
        tvCountryCode.typeface = appData?.fontRegular
        // Starts from the country code stored in libFile until the picker returns another.
        tvCountryCode.text = libFile?.countryCode
        tvCountryCode.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                goToCountryListScreen()
            }
        })

        etPhone = layoutView?.findViewById(R.id.etPhone) as EditText
        etPhone.typeface = appData?.fontRegular
        val ssPhone = SpannableString(getString(R.string.txt_cell_phone) + "*")
        ssPhone.setSpan(ForegroundColorSpan(Color.RED), ssPhone.length - 1, ssPhone.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        etPhone.hint = ssPhone
        // A verification holds for the number it was made for: an edited number needs verifying again
        etPhone.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                isVerified = false
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        etOtp = layoutView?.findViewById(R.id.etOtp) as EditText
        etOtp.typeface = appData?.fontRegular
        val ssOtp = SpannableString(getString(R.string.txt_otp) + "*")
        ssOtp.setSpan(ForegroundColorSpan(Color.RED), ssOtp.length - 1, ssOtp.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        etOtp.hint = ssOtp

        tvGetOtp = layoutView?.findViewById(R.id.tvGetOtp) as TextView
        tvGetOtp.typeface = appData?.fontRegular

        tvVerifyOtp = layoutView?.findViewById(R.id.tvVerifyOtp) as TextView
        tvVerifyOtp.typeface = appData?.fontRegular

        tvGetOtp.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                hideSoftKeyboard()
                // The number sent to Firebase is the dial code text followed directly by the
                // digits, with no separator, unlike the hyphenated form setUpSignUpData stores.
                if (TextUtils.isEmpty(etPhone.text.toString())) {
                    showSnackBar(layoutView!!.findViewById(R.id.main_content), getString(R.string.txt_err_phone))
                } else {
                    // The overlay stays up until onCodeSent, onVerificationFailed or the sign-in
                    // completion hides it.
                    rlAnimate.visibility = View.VISIBLE
                    startPhoneNumberVerification(tvCountryCode.text.toString() + etPhone.text.toString())
                }
            }
        })
        tvVerifyOtp.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                hideSoftKeyboard()
                if (TextUtils.isEmpty(etOtp.text.toString())) {
                    showSnackBar(layoutView!!.findViewById(R.id.main_content), getString(R.string.txt_enter_otp))
                } else {
                    // Pairs the typed code with the id from the latest onCodeSent; with no send
                    // yet the id is still empty.
                    verifyPhoneNumberWithCode(mVerificationId, etOtp.text.toString())
                }
            }
        })

        btnSignUp = layoutView?.findViewById(R.id.btnSignUp) as Button
        btnSignUp.typeface = appData?.fontRegular
        btnSignUp.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                hideSoftKeyboard()
                if (validated()) {
                    // The fields are copied into signUpData before either branch, so the next page
                    // sees them in both the edit and new sign-up cases.
                    setUpSignUpData()
                    // Editing a profile skips the server check and goes straight to page 1.
                    if ((activity as ActivitySignUp).isEditProfile) {
                        (activity as ActivitySignUp).vpSignUp.setCurrentItem(1, true);
                    } else {
                        if (NetWorkConnection.isNetworkConnected(activity!!)) {
                            checkTeamMember()
                        } else {
                            showOkAlertMessage(getString(R.string.txt_message), getString(R.string.txt_no_internet_connection), false)
                        }
                    }
                }
            }
        })

        rlAnimate = layoutView?.findViewById(R.id.rlAnimate) as RelativeLayout
        // Prefilling runs after all views are found, since setUpdateData writes into them.
        if ((activity as ActivitySignUp).isEditProfile) {
            setUpdateData()
        }
    }

    /**
     * Fills the fields from the host's signUpData and locks email and password so only the phone
     * can change.
     */
    private fun setUpdateData() {
        etEmail.setText((activity as ActivitySignUp).signUpData.email)
        etEmail.isEnabled = false
        etPassword.setText((activity as ActivitySignUp).signUpData.password)
        etPassword.isEnabled = false
        // Expects the "code-number" form setUpSignUpData writes: "+1-5551234" splits into "+1" and
        // "5551234".
        val arrPhone = (activity as ActivitySignUp).signUpData.phone.split("-")
        tvCountryCode.text = arrPhone[0]
        // Setting the text fires the phone watcher and clears isVerified; validated sets it back
        // while phone and code still match the stored data.
        etPhone.setText(arrPhone[1])
        etOtp.setText((activity as ActivitySignUp).signUpData.otpVerifyId)
    }

    /**
     * Phone is stored as dial code, "-", number, which setUpdateData splits again; otpVerifyId
     * holds the typed code text.
     */
    private fun setUpSignUpData() {
        (activity as ActivitySignUp).signUpData.email = etEmail.text.toString()
        (activity as ActivitySignUp).signUpData.password = etPassword.text.toString()
        (activity as ActivitySignUp).signUpData.phone = tvCountryCode.text.toString() + "-" + etPhone.text.toString()
        (activity as ActivitySignUp).signUpData.otpVerifyId = etOtp.text.toString()
        (activity as ActivitySignUp).signUpData.deviceId = libFile?.deviceToken!!
    }

    /**
     * Checks run in a fixed order and the first failure shows its message and returns false, so
     * the verification alert appears only when every field is filled and the email is valid.
     */
    private fun validated(): Boolean {
        // Unchanged phone and code from the stored sign-up data count as already verified
        if ((tvCountryCode.text.toString() + "-" + etPhone.text.toString()).equals((activity as ActivitySignUp).signUpData.phone, true) &&
                etOtp.text.toString().equals((activity as ActivitySignUp).signUpData.otpVerifyId, true)) {
            // Both comparisons ignore case; with the stored "+1-5551234" and the same code, a
            // reopened profile passes without a new OTP.
            isVerified = true
        }
        if (!Validator.validateNameNotNull(etEmail.text.toString())) {
            showSnackBar(layoutView!!.findViewById(R.id.main_content), getString(R.string.txt_err_email))
            return false
        } else if (!Validator.validateEmail(etEmail.text.toString())) {
            showSnackBar(layoutView!!.findViewById(R.id.main_content), getString(R.string.txt_err_valid_email))
            return false
        } else if (!Validator.validateNameNotNull(etPassword.text.toString())) {
            showSnackBar(layoutView!!.findViewById(R.id.main_content), getString(R.string.txt_err_password))
            return false
        } else if (!Validator.validateNameNotNull(etPhone.text.toString())) {
            showSnackBar(layoutView!!.findViewById(R.id.main_content), getString(R.string.txt_err_phone))
            return false
        } else if (!Validator.validateNameNotNull(etOtp.text.toString())) {
            showSnackBar(layoutView!!.findViewById(R.id.main_content), getString(R.string.txt_err_otp))
            return false
        } else if (!isVerified) {
            showOkAlertMessage(getString(R.string.txt_message), getString(R.string.txt_required_verification), false)
            return false
        }
        return true
    }

    /**
     * Firebase reports the phone check here: a completed credential, a failure, or a sent code
     * whose id the user's typed code is later checked against.
     */
    private var mCallbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
        override fun onVerificationCompleted(credential: PhoneAuthCredential) {
            Log.v("IDM", "onVerificationCompleted:" + credential)
            rlAnimate.visibility = View.GONE
            mVerificationInProgress = false
            rlAnimate.visibility = View.VISIBLE
            // Fills etOtp from the credential so the OTP field passes validated, then signs in
            // with the credential without the Verify button.
            updateUI(STATE_VERIFY_SUCCESS, credential)
            signInWithPhoneAuthCredential(credential)
        }

        override fun onVerificationFailed(e: FirebaseException) {
            Log.v("IDM", "onVerificationFailed", e)
            mVerificationInProgress = false
            rlAnimate.visibility = View.GONE
            // Invalid credentials show the bad-phone message and too many requests a quota notice;
            // any other failure only hides the overlay and logs.
            if (e is FirebaseAuthInvalidCredentialsException) {
                showSnackBar(layoutView!!.findViewById(R.id.main_content), getString(R.string.txt_invalid_phone))
            } else if (e is FirebaseTooManyRequestsException) {
                Snackbar.make(layoutView!!.findViewById(R.id.main_content),
                        "Quota exceeded.", Snackbar.LENGTH_SHORT).show()
            }
        }

        override fun onCodeSent(verificationId: String?, token: PhoneAuthProvider.ForceResendingToken?) {
            Log.d("IDM", "onCodeSent:" + verificationId!!)
            rlAnimate.visibility = View.GONE
            // Saved so verifyPhoneNumberWithCode can build a credential from the code the user
            // types.
            mVerificationId = verificationId
            mResendToken = token
            Toast.makeText(activity, "Verification code has been sent on your given number", Toast.LENGTH_LONG).show()
        }

        override fun onCodeAutoRetrievalTimeOut(verificationId: String?) {
            super.onCodeAutoRetrievalTimeOut(verificationId)
        }
    }

    private fun startPhoneNumberVerification(phoneNumber: String) {
        // Waits up to 60 seconds for automatic retrieval, with callbacks tied to the host
        // activity; mVerificationInProgress is set after the call is made.
        mPhoneAuthProvider?.verifyPhoneNumber(phoneNumber, 60, TimeUnit.SECONDS, activity as Activity, mCallbacks)
        mVerificationInProgress = true
    }


    /**
     * Only the success state acts: a credential carrying an SMS code writes it into etOtp, and one
     * without hides the overlay.
     */
    private fun updateUI(uiState: Int, cred: PhoneAuthCredential?) {
        if (uiState == STATE_INITIALIZED) {
        } else if (uiState == STATE_CODE_SENT) {
        } else if (uiState == STATE_VERIFY_FAILED) {
        } else if (uiState == STATE_VERIFY_SUCCESS) {
            if (cred != null) {
                Log.v("IDM", "CODE OTP : CRED")
                if (cred.smsCode != null) {
                    Log.v("IDM", "CODE OTP : OTP")
                    etOtp.setText(cred.smsCode)
                } else {
                    rlAnimate.visibility = View.GONE
                }
            }
        }
    }


    private fun verifyPhoneNumberWithCode(verificationId: String, code: String) {
        // Before any code was sent the verification id is empty, and no credential can be built from it
        val credential = try {
            PhoneAuthProvider.getCredential(verificationId, code)
        } catch (e: IllegalArgumentException) {
            Toast.makeText(activity, getString(R.string.txt_failed_verify_phone), Toast.LENGTH_LONG).show()
            return
        }
        signInWithPhoneAuthCredential(credential)
    }

    /**
     * The sign-in only proves the code belongs to the number; on success isVerified is set and the
     * user is signed out at once, so no Firebase session is kept.
     */
    private fun signInWithPhoneAuthCredential(credential: PhoneAuthCredential) {
        rlAnimate.visibility = View.VISIBLE
        mAuth = FirebaseAuth.getInstance()
        // The completion listener is bound to the host activity, so it is dropped if that activity
        // stops first.
        mAuth?.signInWithCredential(credential)?.addOnCompleteListener(activity as ActivitySignUp, object : OnCompleteListener<AuthResult> {
            override fun onComplete(task: Task<AuthResult>) {
                rlAnimate.visibility = View.GONE
                if (task.isSuccessful) {
                    Log.d("IDM", "signInWithCredential:success")
                    Toast.makeText(activity, getString(R.string.txt_successfully_verified_phone), Toast.LENGTH_LONG).show()
                    isVerified = true
                    mAuth?.signOut()
                } else {
                    Toast.makeText(activity, getString(R.string.txt_failed_verify_phone), Toast.LENGTH_LONG).show()
                    Log.w("IDM", "signInWithCredential:failure", task.exception)
                }
            }
        })
    }

    /**
     * Sends the email to the server, does the call on the io scheduler and handles the answer on
     * the main thread.
     */
    private fun checkTeamMember() {
        rlAnimate.visibility = View.VISIBLE
        val apiService = APIClient.getClient().create(ApiInterface::class.java)
        teamMemberCheck = apiService.checkTeamMember(etEmail.text.toString())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(Consumer<UserWrapper> { response ->
                    rlAnimate.visibility = View.INVISIBLE
                    Log.v("IDM", "CHECK TEAM MEMBER RESPONSE : " + response.statusCode)
                    // A 200 answer records the returned user as parentUser; any other status still
                    // moves to page 1, leaving parentUser unchanged.
                    if (response.statusCode == 200) {
                        (activity as ActivitySignUp).parentUser = response.user
                        Log.v("IDM", "PARENT USER DETAIL : SIGNUP : " + response.user.id)
                    }
                    (activity as ActivitySignUp).vpSignUp.setCurrentItem(1, true)
                }, Consumer { error ->
                    if (error is HttpException && error.code() == 401) {
                        // On a 401 the overlay stays up and refreshToken runs; the retry comes
                        // back through getRefreshedToken.
                        rlAnimate.visibility = View.VISIBLE
                        refreshToken()
                    } else {
                        // Every other error hides the overlay and shows a generic failure, and the
                        // check is not retried.
                        rlAnimate.visibility = View.INVISIBLE
                        showOkAlertMessage(getString(R.string.txt_failed), getString(R.string.txt_something_wrong), false)
                    }
                    error.printStackTrace()
                    Log.v("IDM", "CHECK TEAM MEMBER RESPONSE FAILED : " + error.localizedMessage)
                })
    }

    override fun onDestroy() {
        // An answer landing after the screen is gone has no activity to show it in
        teamMemberCheck?.dispose()
        super.onDestroy()
    }
}
