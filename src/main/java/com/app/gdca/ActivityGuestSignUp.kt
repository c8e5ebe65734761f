/*
 * Runs a guest sign-up screen that collects profile fields, a cropped profile photo, a phone
 * number proven by a Firebase SMS code, and a country and region, then posts them all as one
 * multipart request. Phone proof goes from the OTP buttons through startPhoneNumberVerification,
 * mCallbacks and signInWithPhoneAuthCredential, which sets isVerified. The photo goes from
 * openImageIntent through onActivityResult and a UCrop pass into imageFile, which sets
 * isProfileImageUploaded. validated() blocks submission until both flags are true. guestSignUp
 * then stores the returned user and routes the user by system role and product approval.
 */
package com.app.gdca

import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.support.v7.app.ActionBar
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.app.gdca.model.CountryList
import com.app.gdca.model.Region
import com.app.gdca.network.APIClient
import com.app.gdca.network.ApiInterface
import com.app.gdca.util.Validator
import com.app.hy.util.NetWorkConnection
import com.google.firebase.FirebaseException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.joooonho.SelectableRoundedImageView
import com.yalantis.ucrop.UCrop

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.ArrayList
import java.util.concurrent.TimeUnit

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * Form state lives in fields here because click listeners, activity results, Firebase callbacks
 * and Rx callbacks all read and write it.
 */
class ActivityGuestSignUp :  ActivityBase(){

    /**
     * Set only after a crop result is decoded. validated() refuses to submit while false, and
     * guestSignUp picks the file part or an empty part from it.
     */
    private var isProfileImageUploaded = false // For declaring user uploaded an image or not as profile image.
    /**
     * The gallery file found through the media store's data column. It is copied into the external
     * cache before cropping.
     */
    private var fileSource: File? = null
    /**
     * The decoded crop result, shown in ivProfile.
     */
    private var imageCover: Bitmap? = null
    /**
     * One shared image file. It is the camera output target, the gallery copy's destination and
     * the UCrop output, and guestSignUp uploads it. It starts as a timestamped cache file and is
     * replaced by a cache file named after the picked gallery image.
     */
    private var imageFile: File? = null
    /**
     * Stays 0 until a country row is tapped.
     */
    internal var countryId = 0
    /**
     * Set to the first region of the chosen country, or 0 if it has none, and overwritten when a
     * region row is tapped.
     */
    internal var regionId = 0

    private var mAuth: FirebaseAuth? = null
    private var mPhoneAuthProvider: PhoneAuthProvider? = null
    /**
     * Set true after a verification request and false in the completed and failed callbacks.
     */
    private var mVerificationInProgress = false
    /**
     * Of these four states, only STATE_VERIFY_SUCCESS makes updateUI do anything.
     */
    private val STATE_INITIALIZED = 1
    private val STATE_CODE_SENT = 2
    private val STATE_VERIFY_FAILED = 3
    private val STATE_VERIFY_SUCCESS = 4
    /**
     * Stays empty until onCodeSent stores the id. The verify button passes whatever it holds to
     * verifyPhoneNumberWithCode.
     */
    private var mVerificationId: String = ""
    /**
     * Stored from onCodeSent together with the verification id.
     */
    private var mResendToken: PhoneAuthProvider.ForceResendingToken? = null
    /**
     * Becomes true only inside a successful Firebase sign-in. validated() checks it, so a filled
     * OTP field alone is not enough.
     */
    private var isVerified = false
    /**
     * Kept apart from request code 1 (the dial code result) and UCrop.REQUEST_CROP so
     * onActivityResult can tell the three results apart.
     */
    private val SELECT_PICTURE_REQUEST_CODE = 12
    /**
     * Reset from imageFile each time the chooser opens, and used as the crop source when a camera
     * result comes back.
     */
    private var outputFileUri: Uri? = null // for file capture using Camera
    /**
     * Title of the chosen country. Set together with countryId.
     */
    internal var country = ""
    internal var region = ""
    /**
     * Filled from the country/region API response. Its contents are replaced on each successful
     * load.
     */
    private lateinit var alCountryList: ArrayList<CountryList>
    /**
     * Cleared and refilled in place each time a country is picked, so the region dialog always
     * lists the current country's regions.
     */
    internal lateinit var alRegion: ArrayList<Region>
    /**
     * Replaced by a new Dialog on each showCountryDialog call. Both adapters cancel whatever
     * instance it holds when a row is tapped.
     */
    internal lateinit var dialog: Dialog
    /**
     * Configured in initData and passed to every UCrop launch.
     */
    var options = UCrop.Options()

    /**
     * initData must run before getCountryRegionList, because its success callback writes into the
     * lateinit alCountryList. It must also run before initUi, since the image and list listeners
     * rely on the fields it creates.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guest_signup)

        mAuth = FirebaseAuth.getInstance()
        mPhoneAuthProvider = PhoneAuthProvider.getInstance()
        initData()
        initUi()
        getCountryRegionList()
    }

    /**
     * Handles three results: the dial code picker (request 1), the camera or gallery chooser, and
     * the UCrop output. Cancelled results are ignored.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            if(requestCode == 1){
                // The picked country's dial code becomes the prefix for both the verified number
                // and the submitted phone.
                val selectedCountry: CountryList = data?.getSerializableExtra("SELECTED_COUNTRY") as CountryList
                val tvCountryCode = findViewById<TextView>(R.id.tvCountryCode)
                tvCountryCode.text = selectedCountry.dialCode
            }
            if (requestCode == SELECT_PICTURE_REQUEST_CODE) {
                // Camera apps write into EXTRA_OUTPUT and may return no data or a capture action,
                // so either case counts as a camera result.
                val isCamera: Boolean = data == null || data.action == MediaStore.ACTION_IMAGE_CAPTURE
                if (isCamera) {
                    // Crops the captured file in place, because outputFileUri and imageFile name
                    // the same file. The 12:12 ratio gives a square, capped at 500 by 500 pixels.
                    UCrop.of(outputFileUri!!, Uri.fromFile(imageFile))
                        .withAspectRatio(12F, 12F)
                        .withMaxResultSize(500, 500)
                        .withOptions(options)
                        .start(this)
                } else {
                    // Looks up the file path of the picked content Uri through the media store's
                    // DATA column. A null cursor leaves picturePath null.
                    val selectedImageUri: Uri? = data?.data
                    val filePathColumn = arrayOf(MediaStore.Images.Media.DATA)
                    val cursor: Cursor? =
                        contentResolver?.query(selectedImageUri, filePathColumn, null, null, null)
                    cursor?.moveToFirst()
                    val columnIndex: Int? = cursor?.getColumnIndex(filePathColumn[0])
                    val picturePath: String? = cursor?.getString(columnIndex!!)
                    cursor?.close()

                    try {
                        // A media store row without a file path fails here and is reported below.
                        fileSource = File(picturePath)
                        // The copy keeps the gallery file's name inside the external cache.
                        // imageFile now points at it, so the crop below overwrites the copy.
                        imageFile = File(this.externalCacheDir, fileSource?.name)
                        Log.v("IDM","IMAGE 5 "+selectedImageUri+" , "+Uri.fromFile(imageFile))
                        copyImage(fileSource!!,imageFile!!)
                        // The crop reads from the original content Uri and writes into the cached
                        // copy.
                        UCrop.of(selectedImageUri!!, Uri.fromFile(imageFile))
                            .withAspectRatio(12F, 12F)
                            .withMaxResultSize(500, 500)
                            .withOptions(options)
                            .start(this)
                    } catch (e: Throwable){
                        // Any failure in path lookup, copying or launching the crop lands here. No
                        // crop starts and isProfileImageUploaded keeps its previous value.
                        Toast.makeText(this,"Cannot upload Image",Toast.LENGTH_SHORT).show()
                        e.printStackTrace()
                    }
                }

            } else if(requestCode == UCrop.REQUEST_CROP) {
                try {
                    // Decodes the crop from imageFile's path, the same file the crop wrote to.
                    imageCover = BitmapFactory.decodeFile(imageFile?.absolutePath)
                    val baos = ByteArrayOutputStream()
                    imageCover?.compress(Bitmap.CompressFormat.JPEG, 100, baos)
                    findViewById<SelectableRoundedImageView>(R.id.ivProfile).setImageBitmap(imageCover)
                    isProfileImageUploaded = true
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * The IOException reaches the caller's catch, which shows the failure toast.
     */
    @Throws(IOException::class)
    private fun copyImage(src: File, dest: File) {
        val `in` = FileInputStream(src)
        val out = FileOutputStream(dest)
        // Transfer bytes from in to out
        val buf = ByteArray(1024)
        var len : Int = 0
        // Kotlin does not allow assignment as an expression, so an immediately called lambda
        // stores the read count in len and yields it. A return of -1 at end of stream ends the
        // loop.
        while (({ len = `in`.read(buf);len }()) > 0) {
            out.write(buf, 0, len)
        }
        Log.d("IDM", "File Copied !!! ")
        `in`.close()
        out.close()
    }


    /**
     * Plays a left-to-right slide when the screen closes.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(
            R.anim.slide_in_from_left_to_right,
            R.anim.slide_out_from_left_to_right
        )
        finish()
    }

    /**
     * Called from onCreate before initUi and the country request.
     */
    override fun initData() {
        super.initData()
        alCountryList = ArrayList()
        alRegion = ArrayList()
        // Quality 100 keeps UCrop's JPEG output at full quality. The bars use the app's primary
        // color.
        options.setCompressionQuality(100)
        options.setStatusBarColor(resources.getColor(R.color.colorPrimary))
        options.setToolbarColor(resources.getColor(R.color.colorPrimary))
        // The millisecond timestamp gives each screen instance its own cache file name, such as
        // "IMG-" followed by the current time and ".jpg".
        imageFile = File(getExternalCacheDir(), "IMG-" + System.currentTimeMillis() + ".jpg")
    }

    /**
     * Receives Firebase's phone verification events for requests started in
     * startPhoneNumberVerification.
     */
    private val mCallbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
        // Fires when Firebase verifies the number without manual entry. It fills the OTP field and
        // signs in directly, so the user never has to tap Verify.
        override fun onVerificationCompleted(credential: PhoneAuthCredential) {
            Log.v("IDM", "onVerificationCompleted:$credential");
            mVerificationInProgress = false;

            // Update the UI and attempt sign in with the phone credential
            updateUI(STATE_VERIFY_SUCCESS, credential);
            signInWithPhoneAuthCredential(credential);
        }

        // Only invalid numbers and exceeded quota produce a message. Other failures are only
        // logged.
        override fun onVerificationFailed(e: FirebaseException) {
            Log.v("IDM", "onVerificationFailed", e)
            mVerificationInProgress = false;
            if (e is FirebaseAuthInvalidCredentialsException) {
                showSnackBar(findViewById(R.id.rlMain), getString(R.string.txt_invalid_phone));
            } else if (e is FirebaseTooManyRequestsException) {
                Snackbar.make(
                    findViewById(R.id.rlMain), "Quota exceeded.",
                    Snackbar.LENGTH_SHORT
                ).show();
            }
        }

        // Keeps the id the manual verify path needs. A later send replaces both the id and the
        // token.
        override fun onCodeSent(verificationId: String?, token: PhoneAuthProvider.ForceResendingToken?) {
            Log.d("IDM", "onCodeSent:" + verificationId!!)

            mVerificationId = verificationId
            mResendToken = token
            Toast.makeText(this@ActivityGuestSignUp,"Verification code has been sent on your given number",Toast.LENGTH_LONG).show()
        }
        override fun onCodeAutoRetrievalTimeOut(verificationId: String?) {
            super.onCodeAutoRetrievalTimeOut(verificationId)
        }
    }

    /**
     * Sets the toolbar, fonts and every click handler. The country list for the dialogs loads
     * separately.
     */
    private fun initUi() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.navigationIcon = ContextCompat.getDrawable(
            getApplicationContext(),
            R.mipmap.icon_header_back
        )
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.title = ""
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME or ActionBar.DISPLAY_HOME_AS_UP)
        findViewById<TextView>(R.id.tvTitle).setTypeface(getAppData()?.fontRegular)

        findViewById<SelectableRoundedImageView>(R.id.ivProfile).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                openImageIntent()
            }
        });

        findViewById<EditText>(R.id.etName).setTypeface(getAppData()?.fontRegular)
        findViewById<EditText>(R.id.etEmail).setTypeface(getAppData()?.fontRegular)
        findViewById<EditText>(R.id.etPassword).setTypeface(getAppData()?.fontRegular)
        findViewById<TextView>(R.id.tvCountryCode).setTypeface(getAppData()?.fontRegular)
        // Starts with the dial code saved in the lib file. A picked country overwrites it in
        // onActivityResult.
        findViewById<TextView>(R.id.tvCountryCode).setText(getLibFile()?.countryCode)
        findViewById<TextView>(R.id.tvCountryCode).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                goToCountryListScreen()
            }
        });
        findViewById<EditText>(R.id.etPhone).setTypeface(getAppData()?.fontRegular)
        findViewById<TextView>(R.id.tvGetOtp).setTypeface(getAppData()?.fontRegular)
        // Only checks that the phone field is not empty before asking Firebase for a code.
        findViewById<TextView>(R.id.tvGetOtp).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                hideSoftKeyboard()
                val phone = findViewById<EditText>(R.id.etPhone)
                if (TextUtils.isEmpty(phone.text.toString())) {
                    showSnackBar(findViewById(R.id.rlMain), getString(R.string.txt_err_phone));
                } else {
                    // The dial code and number are joined with no separator. For example, "+44"
                    // and "7700900123" become "+447700900123".
                    startPhoneNumberVerification(findViewById<TextView>(R.id.tvCountryCode).text.toString() + findViewById<EditText>(R.id.etPhone).text.toString())
                }
            }
        });
        findViewById<EditText>(R.id.etOtp).setTypeface(getAppData()?.fontRegular)
        findViewById<TextView>(R.id.tvVerifyOtp).setTypeface(getAppData()?.fontRegular)
        // Relies on mVerificationId from onCodeSent. Before any code is sent, it is empty and
        // verifyPhoneNumberWithCode rejects it.
        findViewById<TextView>(R.id.tvVerifyOtp).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                hideSoftKeyboard()
                val otp = findViewById<EditText>(R.id.etOtp)
                if (TextUtils.isEmpty(otp.text.toString())) {
                    showSnackBar(findViewById(R.id.rlMain), getString(R.string.txt_enter_otp));
                } else {
                    verifyPhoneNumberWithCode(mVerificationId, findViewById<EditText>(R.id.etOtp).text.toString())
                }
            }
        });
        findViewById<EditText>(R.id.etAddress).setTypeface(getAppData()?.fontRegular)
        findViewById<TextView>(R.id.tvCountry).setTypeface(getAppData()?.fontRegular)
        findViewById<TextView>(R.id.tvCountry).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The title string also tells showCountryDialog which list to show.
                showCountryDialog(getString(R.string.txt_select_country))
            }
        });
        findViewById<TextView>(R.id.tvRegion).setTypeface(getAppData()?.fontRegular)
        // Stays disabled until a country row enables it, since the regions come from the chosen
        // country.
        findViewById<TextView>(R.id.tvRegion).setEnabled(false)
        findViewById<TextView>(R.id.tvRegion).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showCountryDialog(getString(R.string.txt_select_region))
            }
        });
        findViewById<EditText>(R.id.etAboutYou).setTypeface(getAppData()?.fontRegular)
        findViewById<Button>(R.id.btnSubmit).setTypeface(getAppData()?.fontRegular)
        // Sends nothing unless every check in validated() passes and a network connection is
        // present.
        findViewById<Button>(R.id.btnSubmit).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                hideSoftKeyboard()
                if (validated()) {
                    if (NetWorkConnection.isNetworkConnected(getApplicationContext())) {
                        guestSignUp()
                    } else {
                        showOkAlertMessage(
                            getString(R.string.txt_message),
                            getString(R.string.txt_no_internet_connection),
                            false
                        )
                    }
                }
            }
        });

    }

    /**
     * Builds a chooser whose main entry is the gallery picker. One explicit camera intent is added
     * for each activity that can capture, and each is told to write into outputFileUri.
     */
    private fun openImageIntent() {

        // Determine Uri of camera image to save.
        outputFileUri = Uri.fromFile(imageFile)
        val allIntents = ArrayList<Intent>()
        val packageManager = packageManager
        // collect all camera intents
        val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val listCam = packageManager.queryIntentActivities(captureIntent, 0)
        for (res in listCam) {
            val intent = Intent(captureIntent)
            // Each copy of the capture intent targets one specific camera activity, so each shows
            // as its own chooser entry.
            intent.component = ComponentName(res.activityInfo.packageName, res.activityInfo.name)
            intent.setPackage(res.activityInfo.packageName)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri)
            allIntents.add(intent)
        }

        // gallery picker as the main intent
        val galleryIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        galleryIntent.type = "image/*"

        // Create a chooser from the main  intent
        val chooserIntent = Intent.createChooser(galleryIntent, getString(R.string.txt_select_image))

        // Add all other intents
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, allIntents.toTypedArray())

        // The result comes back to onActivityResult under this request code, whichever entry was
        // used.
        startActivityForResult(chooserIntent, SELECT_PICTURE_REQUEST_CODE);

    }

    /**
     * The title doubles as a mode switch. A case-insensitive match with the country prompt shows
     * countries, and any other title shows regions.
     */
    private fun showCountryDialog(title : String) {
        val metrics = resources.displayMetrics
        val screenWidth: Int = metrics.widthPixels
        val screenHeight: Int = metrics.heightPixels
        // A new dialog replaces the field on each call, so adapter clicks always cancel the one on
        // screen.
        dialog = Dialog(this, R.style.ApprovalDialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Touches outside the dialog do not close it. Tapping a row does.
        dialog.setCanceledOnTouchOutside(false)
        dialog.setContentView(R.layout.item_dialog_country_list)
        dialog.findViewById<TextView>(R.id.tvTitle).setTypeface(getAppData()?.fontRegular)
        dialog.findViewById<TextView>(R.id.tvTitle).text = title
        dialog.findViewById<RecyclerView>(R.id.rvCountry).layoutManager =
            LinearLayoutManager(applicationContext)
        // The comparison ignores case, so the prompt only has to match the resource text
        // case-insensitively.
        if(title.equals(getString(R.string.txt_select_country), ignoreCase = true)) {
            dialog.findViewById<RecyclerView>(R.id.rvCountry).adapter =
                AdapterCountryList(this, alCountryList)
        } else {
            dialog.findViewById<RecyclerView>(R.id.rvCountry).adapter =
                AdapterRegionList(this, alRegion)
        }

        dialog.show()
    }

    /**
     * An inner class, so its row clicks write straight into the activity's country, region and
     * view state.
     */
    inner class AdapterCountryList(context: Context, alCountry : ArrayList<CountryList>) : RecyclerView.Adapter<AdapterCountryList.MyViewHolder>() {
        internal var mcontext: Context? = context
        internal var alCountry : ArrayList<CountryList>? = alCountry

        override fun getItemCount(): Int {
            return alCountry!!.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(
                R.layout.item_country_list
                , parent, false
            )
            return MyViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            // Reuses the country row layout, but region and country lists hide the dial code.
            holder.tvDialCode.visibility = View.GONE
            holder.tvName.text = alCountry!![position].title
            holder.llMain.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The `!!` operators require each country to carry an id, a title and a region
                    // list.
                    countryId = alCountry!![position].id!!
                    country = alCountry!![position].title!!
                    findViewById<TextView>(R.id.tvCountry).text = alCountry!![position].title
                    findViewById<TextView>(R.id.tvRegion).setEnabled(true)
                    // Replaces the activity's region list in place, so the region dialog shows
                    // only this country's regions.
                    alRegion.clear()
                    alRegion.addAll(alCountry!![position].alRegion!!)
                    // A country without regions leaves the region empty.
                    findViewById<TextView>(R.id.tvRegion).text = alRegion.getOrNull(0)?.title
                    // Defaults to the first region. For example, regions [A (id 5), B (id 7)] give
                    // regionId 5 and region "A", and an empty list gives 0 and "".
                    regionId = alRegion.getOrNull(0)?.id ?: 0
                    region = alRegion.getOrNull(0)?.title ?: ""
                    dialog.cancel()
                }
            })
        }
        /**
         * Looks up the row views once and applies the app font.
         */
        inner class MyViewHolder(v: View) : RecyclerView.ViewHolder(v) {

            val llMain: LinearLayout = v.findViewById(R.id.llMain)
            val tvDialCode: TextView = v.findViewById(R.id.tvDialCode)
            val tvName: TextView = v.findViewById(R.id.tvName)

            init {
                tvDialCode.setTypeface(getAppData()?.fontRegular)
                tvName.setTypeface(getAppData()?.fontRegular)
            }
        }
    }

    /**
     * Its alRegion property hides the activity field of the same name. Inside this class, the name
     * refers to the list passed in.
     */
    inner class AdapterRegionList(context: Context, alRegion : ArrayList<Region>) : RecyclerView.Adapter<AdapterRegionList.MyViewHolder>() {
        internal var mcontext: Context? = context
        internal var alRegion : ArrayList<Region>? = alRegion

        override fun getItemCount(): Int {
            return alRegion!!.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(
                R.layout.item_country_list
                , parent, false
            )
            return MyViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            holder.tvDialCode.visibility = View.GONE
            holder.tvName.text = alRegion!![position].title
            holder.llMain.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Overrides the first-region default set when the country was picked.
                    findViewById<TextView>(R.id.tvRegion).text = alRegion!![position].title
                    regionId = alRegion!![position].id!!
                    region = alRegion!![position].title!!
                    dialog.cancel()
                }
            })
        }
        /**
         * Same row views and font setup as the country adapter's holder.
         */
        inner class MyViewHolder(v: View) : RecyclerView.ViewHolder(v) {

            val llMain: LinearLayout = v.findViewById(R.id.llMain)
            val tvDialCode: TextView = v.findViewById(R.id.tvDialCode)
            val tvName: TextView = v.findViewById(R.id.tvName)

            init {
                tvDialCode.setTypeface(getAppData()?.fontRegular)
                tvName.setTypeface(getAppData()?.fontRegular)
            }
        }
    }

    /**
     * Checks fields in a fixed order and stops at the first failure, so only one message shows at
     * a time. The order is name, email presence, email format, password, phone, OTP, phone
     * verification, then profile image. Address, country, region and about text are not checked
     * here.
     */
    private fun validated(): Boolean {
        if (!Validator.validateNameNotNull(findViewById<EditText>(R.id.etName).text.toString())) {
            showSnackBar(findViewById(R.id.rlMain), getString(R.string.txt_err_name));
            return false
        }
        // Email is first checked for presence with the same validator as name, then for format.
        if (!Validator.validateNameNotNull(findViewById<EditText>(R.id.etEmail).text.toString())) {
            showSnackBar(findViewById(R.id.rlMain), getString(R.string.txt_err_email));
            return false
        }
        if (!Validator.validateEmail(findViewById<EditText>(R.id.etEmail).text.toString())) {
            showSnackBar(findViewById(R.id.rlMain), getString(R.string.txt_err_valid_email));
            return false
        }
        if (!Validator.validateNameNotNull(findViewById<EditText>(R.id.etPassword).text.toString())) {
            showSnackBar(findViewById(R.id.rlMain), getString(R.string.txt_err_password));
            return false
        }
        if (!Validator.validateNameNotNull(findViewById<EditText>(R.id.etPhone).text.toString())) {
            showSnackBar(findViewById(R.id.rlMain), getString(R.string.txt_err_phone));
            return false
        }
        if (!Validator.validateNameNotNull(findViewById<EditText>(R.id.etOtp).text.toString())) {
            showSnackBar(findViewById(R.id.rlMain), getString(R.string.txt_err_otp));
            return false
        }
        // Shown as an alert, not a snackbar, because the typed code has not been confirmed by a
        // Firebase sign-in.
        if (!isVerified) {
            showOkAlertMessage(
                getString(R.string.txt_message),
                getString(R.string.txt_required_verification),
                false
            )
            return false
        }

        if (!isProfileImageUploaded) {
            showSnackBar(findViewById(R.id.rlMain), getString(R.string.txt_err_upload_profile_image));
            return false
        }

        return true
    }

        /**
         * Asks Firebase to send or auto-verify a code, with a 60-second timeout. Binding to this
         * activity ties the callbacks to its lifecycle. Results arrive in mCallbacks.
         */
        private fun startPhoneNumberVerification(phoneNumber: String) {
            if (mPhoneAuthProvider != null) {
                mPhoneAuthProvider!!.verifyPhoneNumber(
                    phoneNumber,  // Phone number to verify
                    60,  // Timeout duration
                    TimeUnit.SECONDS,  // Unit of timeout
                    this,  // Activity (for callback binding)
                    mCallbacks
                )
            }

            mVerificationInProgress = true
        }

        /**
         * Only the success state acts. It fills the OTP field from the credential's SMS code, when
         * present, so validated() finds the field non-empty on the automatic path.
         */
        private fun updateUI(uiState: Int, cred: PhoneAuthCredential?) {
            when (uiState) {
                STATE_INITIALIZED -> {
                } STATE_CODE_SENT -> {

                } STATE_VERIFY_FAILED -> {

                } STATE_VERIFY_SUCCESS -> {
                    if (cred != null) {
                        Log.v("IDM", "CODE OTP : CRED")
                        if (cred.smsCode != null) {
                            Log.v("IDM", "CODE OTP : OTP")
                            findViewById<EditText>(R.id.etOtp).setText(cred.smsCode)
                        }
                    }
                }
            }
        }
        /**
         * Builds a credential from the stored verification id and the typed code, then hands it to
         * the same sign-in used by automatic verification.
         */
        private fun verifyPhoneNumberWithCode(verificationId: String, code: String) {
            // No code was asked for yet (empty verification id): refused as a wrong code is.
            val credential = try {
                PhoneAuthProvider.getCredential(verificationId, code)
            } catch (e: IllegalArgumentException) {
                Toast.makeText(this@ActivityGuestSignUp,getString(R.string.txt_failed_verify_phone),Toast.LENGTH_LONG).show()
                return
            }
            signInWithPhoneAuthCredential(credential)
        }
        /**
         * Uses a Firebase sign-in only as proof that the user owns the phone.
         */
        private fun signInWithPhoneAuthCredential(credential: PhoneAuthCredential) {

            // Fetches the FirebaseAuth instance again before signing in.
            mAuth = FirebaseAuth.getInstance()
            // The listener is registered against this activity, so it is dropped if the activity
            // stops first.
            mAuth?.signInWithCredential(credential)?.addOnCompleteListener(this
            ) { task ->
                if (task.isSuccessful) {
                    Log.d("IDM", "signInWithCredential:success");
                    Toast.makeText(this@ActivityGuestSignUp,getString(R.string.txt_successfully_verified_phone),Toast.LENGTH_LONG).show()
                    isVerified = true
                    // Signs out right away so no Firebase session stays open. isVerified keeps the
                    // proof.
                    mAuth?.signOut()
                } else {
                    // A failed sign-in leaves isVerified at whatever value an earlier attempt set.
                    Toast.makeText(this@ActivityGuestSignUp,getString(R.string.txt_failed_verify_phone),Toast.LENGTH_LONG).show()
                    Log.w("IDM", "signInWithCredential:failure", task.exception)
                    if (task.exception is FirebaseAuthInvalidCredentialsException) {

                    }
                }
            }
        }

    /**
     * Makes the toolbar's up arrow behave like the back button, including its slide transition.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null && item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Runs the request on the IO scheduler and handles the result on the main thread.
     */
    private fun getCountryRegionList(){
        val api = APIClient.getClient().create(ApiInterface::class.java)
        api.getCountryLists().observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({

                Log.v("IDM","COUNTRY LIST RESPONSE : "+it.toString())

                // Only status 200 replaces the list. Other codes and errors leave it as it was, so
                // the country dialog may open empty.
                if (it.get("status_code").asInt == 200) {
                    alCountryList.clear()
                    // Gson reads the countryRegionData array into CountryList objects, each with
                    // its nested region list.
                    alCountryList.addAll(Gson().fromJson(
                        it.get("countryRegionData").asJsonArray.toString(),
                        object : TypeToken<ArrayList<CountryList>>() {}.type
                    ))

                }
            }, {
                it.printStackTrace()
                Log.v("IDM","COUNTRY LIST RESPONSE FAILED : "+it.localizedMessage)
            })
    }

    /**
     * Shows the rlAnimate overlay. Every exit path hides it: success, request error and the
     * synchronous catch.
     */
    private fun guestSignUp(){
        findViewById<RelativeLayout>(R.id.rlAnimate).visibility = View.VISIBLE
        val api = APIClient.getClient().create(ApiInterface::class.java)
        try{
            var bodyProfilePic: MultipartBody.Part? = null

            // Because validated() requires an image, submissions from the button take the file
            // branch. The other branch sends an empty body under the same field name.
            if(isProfileImageUploaded) {
                val reqFilePic = RequestBody.create(MediaType.parse("image/*"), imageFile)
                bodyProfilePic =
                    MultipartBody.Part.createFormData("profile_picture", imageFile?.name, reqFilePic);
            } else {

                val reqFilePic = RequestBody.create(MediaType.parse("image/*"), "")
                bodyProfilePic =
                    MultipartBody.Part.createFormData("profile_picture", imageFile?.name, reqFilePic);
            }

            val name = findViewById<EditText>(R.id.etName).text.toString()
            val email = findViewById<EditText>(R.id.etEmail).text.toString()
            val password = findViewById<EditText>(R.id.etPassword).text.toString()
            val otp = findViewById<EditText>(R.id.etOtp).text.toString()
            // A missing device token throws here. The catch below turns it into the generic
            // failure alert, and no request is sent.
            val deviceToken = getLibFile()?.deviceToken ?: throw  NullPointerException()
            // The submitted phone separates dial code and number with a hyphen, for example
            // "+44-7700900123". This differs from the unseparated form sent to Firebase.
            val mobileNumber = findViewById<TextView>(R.id.tvCountryCode).text.toString() + "-" + findViewById<EditText>(R.id.etPhone).text.toString()
            val address = findViewById<EditText>(R.id.etAddress).text.toString()
            val aboutUser = findViewById<EditText>(R.id.etAboutYou).text.toString()

            // The typed SMS code, not mVerificationId, goes in the otp_verifiy_id field.
            api.guestSignUp(
                name = name,
                email = email,
                password = password,
                otp_verifiy_id =  otp,
                device_id = deviceToken,
                phone = mobileNumber,
                country_id = countryId,
                region_id = regionId,
                address = address,
                description = aboutUser,
                profileImage = bodyProfilePic,
                device_type = "android"
            )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    findViewById<RelativeLayout>(R.id.rlAnimate).visibility = View.GONE
                    Log.v("IDM","GUEST SIGNUP RESPONSE : "+it.getStatusCode())
                    // Both 200 and 201 count as success. The wrapper, user, token, email, typed
                    // password and user id are then saved through the lib file.
                    if(it.getStatusCode() == 200 || it.getStatusCode() == 201) {
                        getLibFile()?.setCurrentUserWrapper(it,getApplicationContext())
                        getLibFile()?.setCurrentUser(it.user,getApplicationContext())
                        getLibFile()?.setToken(it.token)
                        getLibFile()?.setEmail(it.user.email)
                        getLibFile()?.setPassword(findViewById<EditText>(R.id.etPassword).text.toString())
                        getLibFile()?.setUserId(it.user.id.toString())
                        // A Guest role goes straight to the main screen. Any other role needs at
                        // least one product whose approval status equals "Approved" ignoring case.
                        // An empty product list leads to the pending approval screen.
                        if (it.user.getSystemRole().equals("Guest", ignoreCase = true)) {
                            goToMainScreen()
                        } else {
                            var isApproved = false
                            for(productInfo in it.user.alProductInfo){
                                if(productInfo.approvalStatus.equals("Approved", ignoreCase = true)){
                                    isApproved = true
                                    break
                                }
                            }

                            if(isApproved) {
                                goToMainScreen()
                            } else {
                                goToPendingProfileApprovalScreen()
                            }
                        }
                    } else {
                        // Other status codes show the server's own message.
                        showOkAlertMessage(getString(R.string.txt_failed), it.getMessage(), false)
                    }
                }, {
                    // Network or parsing errors show a generic failure alert.
                    findViewById<RelativeLayout>(R.id.rlAnimate).visibility = View.GONE
                    showOkAlertMessage(getString(R.string.txt_failed), getString(R.string.txt_something_wrong), false)
                    it.printStackTrace()
                    Log.v("IDM","GUEST SIGNUP RESPONSE FAILED : "+it.localizedMessage)
                })
        } catch (e : Exception){
            // This catch only covers failures while building the request. Errors after subscribing
            // arrive in the error callback above.
            findViewById<RelativeLayout>(R.id.rlAnimate).visibility = View.GONE
            showOkAlertMessage(getString(R.string.txt_failed), getString(R.string.txt_something_wrong), false)
            e.printStackTrace()
        }
    }



}
