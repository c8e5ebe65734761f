/*
 * Shows the splash layout, stores the Firebase instance token and the SIM country on libFile, and
 * then decides which screen comes next. onCreate first checks for camera, storage and
 * network-state permissions. Only when all four are held, either at once or after
 * onRequestPermissionsResult sees them granted, does initUi start a 1500 ms timer. When the timer
 * fires, the saved credentials are loaded. If they are all empty the user is sent to login;
 * otherwise userLogin sends them to the API and routes by status code, role and product approval.
 * Denied permissions lead to a dialog that asks again, or to a prompt that opens app settings.
 */
package com.app.gdca

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.telephony.TelephonyManager
import android.util.Log
import android.widget.TextView
import com.app.gdca.model.ProductInformation
import com.app.gdca.network.APIClient
import com.app.gdca.network.ApiInterface
import com.google.firebase.iid.FirebaseInstanceId
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ActivitySplash : ActivityBase() {


    companion object {
        /**
         * Delay in milliseconds before the login decision. onPause derives its own finish delay
         * from it: 1500 - 700 = 800 ms.
         */
        private const val SPLASH_TIME_OUT = 1500
        /**
         * Request code passed to requestPermissions and matched again in
         * onRequestPermissionsResult.
         */
        const val REQUEST_ID_MULTIPLE_PERMISSIONS = 1
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        initData()
        val firebaseInstanceId = FirebaseInstanceId.getInstance()
        // The token arrives asynchronously, and the listener is tied to this activity's lifecycle.
        // userLogin later reads deviceToken with a non-null assertion, so the value stored here is
        // the one sent with the login.
        firebaseInstanceId.instanceId
            .addOnSuccessListener(this) { instanceIdResult ->
                libFile?.setDeviceToken(instanceIdResult.token)
            }

        // Returns true only when nothing was missing. Otherwise the system request is shown, and
        // initUi waits for onRequestPermissionsResult.
        if (checkAndRequestPermissions()) {
            initUi()
        }


    }

    override fun onPause() {
        super.onPause()
        // This check also issues a new permission request when any permission is missing. When all
        // are granted, the activity finishes 800 ms after it is paused; when any is missing, it
        // stays open.
        if (checkAndRequestPermissions()) {
            Handler().postDelayed({
                finish()
            }, (SPLASH_TIME_OUT - 700).toLong())
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_ID_MULTIPLE_PERMISSIONS) {
            // Every tracked permission starts as granted, so one that is absent from the result
            // arrays counts as granted. The loop below overwrites only the entries that the result
            // contains.
            val perms = HashMap<String, Int>()
            // Initialize the map with all permissions
            perms[Manifest.permission.CAMERA] = PackageManager.PERMISSION_GRANTED
            perms[Manifest.permission.WRITE_EXTERNAL_STORAGE] = PackageManager.PERMISSION_GRANTED
            perms[Manifest.permission.READ_EXTERNAL_STORAGE] = PackageManager.PERMISSION_GRANTED
            perms[Manifest.permission.ACCESS_NETWORK_STATE] = PackageManager.PERMISSION_GRANTED
            // Fill with actual results from user
            if (grantResults.isNotEmpty()) {
                // The index from permissions is used for grantResults too. When grantResults is
                // empty, nothing here runs and no timer is started.
                for (i in permissions.indices)
                    perms[permissions[i]] = grantResults[i]
                // Check for all permissions
                if (perms[Manifest.permission.CAMERA] == PackageManager.PERMISSION_GRANTED && perms[Manifest.permission.WRITE_EXTERNAL_STORAGE] == PackageManager.PERMISSION_GRANTED && perms[Manifest.permission.READ_EXTERNAL_STORAGE] == PackageManager.PERMISSION_GRANTED && perms[Manifest.permission.ACCESS_NETWORK_STATE] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("IDM", "sms & location services permission granted")
                    initUi()
                } else {
                    Log.d("IDM", "Some permissions are not granted ask again ")
                    // True for any of the four means the user can still be asked in-app. When all
                    // four are false, the only remaining route is the settings prompt.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(
                            this,
                            Manifest.permission.CAMERA
                        ) || ActivityCompat.shouldShowRequestPermissionRationale(
                            this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ) || ActivityCompat.shouldShowRequestPermissionRationale(
                            this,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                        ) || ActivityCompat.shouldShowRequestPermissionRationale(
                            this,
                            Manifest.permission.ACCESS_NETWORK_STATE
                        )
                    ) {
                        //show dialog again
                        showDialogOK(getString(R.string.txt_permisssion_required), DialogInterface.OnClickListener { _, which ->
                            when (which) {
                                // OK requests again, which comes back into this callback. Cancel
                                // closes the splash.
                                DialogInterface.BUTTON_POSITIVE -> checkAndRequestPermissions()
                                DialogInterface.BUTTON_NEGATIVE -> finish()
                                else -> {
                                }
                            }
                        })
                    } else {
                        // Offers to open this app's details page in system settings.
                        explain(getString(R.string.txt_open_app_setting))
                    }
                }
            }
        }
    }


    override fun initData() {
        super.initData()
    }


    private fun initUi() {
        try {
            // Any exception while reading the SIM country is only printed, so the flow still
            // reaches the timer.
            val tm = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val countryCodeValue = tm.simCountryIso
            libFile?.setISOCountryCode(countryCodeValue)
            // Logs only whether a token exists, never its value.
            Log.v("IDM", "DEVICE TOKEN : " + if (libFile?.deviceToken.isNullOrEmpty()) "not set" else "set")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val tvAppName = findViewById<TextView>(R.id.tvAppName)
        tvAppName.typeface = appData?.fontRegular

        // Posted to the main thread after 1500 ms, once the permissions are settled.
        Handler().postDelayed({
            // This method will be executed once the timer is over
            libFile?.getCurrentUser(applicationContext)
            // Login is skipped only when all three fields are empty strings. A null in any of them
            // fails the comparison and leads to userLogin.
            if (libFile?.email == "" && libFile?.password == "" && libFile?.token == "") {
                goToLoginScreen(findViewById(R.id.tvLogo))
            } else {
                userLogin()
            }

        }, SPLASH_TIME_OUT.toLong())
    }

    /**
     * Checks the four permissions and requests only the missing ones, in one batch. For example,
     * with camera granted and the other three denied, a three-entry array is requested and false
     * is returned.
     */
    private fun checkAndRequestPermissions(): Boolean {

        val cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        val storagePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val externalPermission = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
        val networkStatePermission = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_NETWORK_STATE
        )

        val listPermissionsNeeded = ArrayList<String>()

        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA)
        }
        if (storagePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        if (externalPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        if (networkStatePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_NETWORK_STATE)
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(
                this,
                listPermissionsNeeded.toTypedArray(),
                REQUEST_ID_MULTIPLE_PERMISSIONS
            )
            return false
        }
        return true
    }

    /**
     * Both buttons share one listener, and the caller tells them apart by the which argument.
     */
    private fun showDialogOK(
        message: String,
        okListener: DialogInterface.OnClickListener
    ) {
        AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(getString(R.string.txt_ok), okListener)
            .setNegativeButton(getString(R.string.txt_cancel), okListener)
            .create()
            .show()
    }

    /**
     * Cancel finishes the splash. Yes opens settings without finishing, so this activity is
     * paused, and onPause runs its permission check again.
     */
    private fun explain(msg: String) {
        val dialog = AlertDialog.Builder(this)
        dialog.setMessage(msg)
            .setPositiveButton(getString(R.string.txt_yes), DialogInterface.OnClickListener { _, _ ->
                startActivity(
                    Intent(
                        "android.settings.APPLICATION_DETAILS_SETTINGS", Uri
                            .parse("package:$packageName")
                    )
                )
            })
            .setNegativeButton(getString(R.string.txt_cancel)) { _, _ -> finish() }
        dialog.show()
    }

    private fun userLogin(){
        // Sends the stored email, password and device token with the platform string "android".
        val apiService = APIClient.getClient().create(ApiInterface::class.java)
        val loginCall = apiService.userLogin(
            libFile!!.email!!,
            libFile!!.password!!,
            libFile!!.deviceToken!!,
            "android"
        )
        // The network call runs on an IO thread, and the result is handled on the main thread.
        loginCall.observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({
                Log.v("IDM", "LOGIN RESPONSE : $it")
                // On status 200, the wrapper, user, token, email and id are all saved before any
                // navigation.
                if (it.statusCode == 200) {
                    libFile?.setCurrentUserWrapper(it, applicationContext)
                    libFile?.setCurrentUser(it.user, applicationContext)
                    libFile?.setToken(it.token)
                    libFile?.setEmail(it.user.email)
                    libFile?.setUserId(it.user.id.toString())

                    // Role comparison ignores case. A non-guest needs at least one product marked
                    // Approved. For example, statuses [Pending, approved] lead to the main screen,
                    // while all-pending or an empty list leads to the pending-approval screen.
                    if(!it.user.systemRole.equals("Guest", true)){
                        var isProductApproved = false
                        for(productInfo:ProductInformation in it.user.alProductInfo){
                            if(productInfo.approvalStatus.equals("Approved", true)){
                                isProductApproved = true
                                break
                            }
                        }
                        if(isProductApproved){
                            goToMainScreen()
                        }else{
                            goToPendingProfileApprovalScreen()
                        }
                    }
                    else{
                        goToMainScreen()
                    }
                } else {

                    // Any status other than 200 returns the user to login.
                    goToLoginScreen(findViewById(R.id.tvLogo))
                }
            },{
                // Network or parsing errors also fall back to the login screen.
                Log.v("IDM", "LOGIN RESPONSE FAILED : ${it.localizedMessage}")
                goToLoginScreen(findViewById(R.id.tvLogo))
                it.printStackTrace()
            })

    }

}
