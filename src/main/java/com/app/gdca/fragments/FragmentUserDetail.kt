/*
 * Collects a member's profile details, a profile photo and a business-card photo, then either
 * posts them or moves the sign-up pager on. onCreateView runs initData, which sets up crop options
 * and the default profile file, then initUi, which binds the views and wires every click. Tapping
 * an image records which picture is wanted and opens a camera-or-gallery chooser. onActivityResult
 * sends the pick through UCrop into the card or profile file, and the crop result is shown on
 * screen. The sign-up button validates the form and copies it into the host activity's signUpData;
 * it posts only when a parent user is known, which setUserVisibleHint fills in and uses to lock
 * the shared fields.
 */
package com.app.gdca.fragments

import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.provider.MediaStore
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.app.gdca.ActivitySignUp
import com.app.gdca.AppConstants
import com.app.gdca.R
import com.app.gdca.model.CountryList
import com.app.gdca.model.Region
import com.app.gdca.model.UserData
import com.app.gdca.model.UserWrapper
import com.app.gdca.util.Validator
import com.app.hy.util.NetWorkConnection
import com.bumptech.glide.Glide
import com.google.gson.GsonBuilder
import com.joooonho.SelectableRoundedImageView
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.yalantis.ucrop.UCrop

import cz.msebera.android.httpclient.Header

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.Charset

import org.json.JSONObject

/**
 * Every path casts activity to ActivitySignUp, so this fragment must be hosted by that activity
 * and used only while attached.
 */
class FragmentUserDetail : FragmentBase() {

    private lateinit var etName: EditText
    private lateinit var etCompany: EditText
    private lateinit var etAddress: EditText
    internal lateinit var tvCountry: TextView
    internal lateinit var tvRegion: TextView
    private lateinit var etAboutYou: EditText
    private lateinit var ivCardImage: ImageView
    private lateinit var llUploadCard: LinearLayout
    private lateinit var ivProfile: SelectableRoundedImageView
    private lateinit var tvUploadCard: TextView
    private lateinit var tvTermsCondtn: TextView
    private lateinit var btnSignUp: Button

    private lateinit var rlAnimate: RelativeLayout

    private lateinit var cbTerms: CheckBox
    private lateinit var ivCard: ImageView

    /**
     * Backs the region dialog; initData resets it to empty. showCountryDialog hands this same list
     * to a new adapter each time, so entries added later appear the next time the dialog opens.
     */
    internal lateinit var alRegion: ArrayList<Region>

    /**
     * Target for the profile crop. initData names it IMG-<millis>.jpg in the external cache, and a
     * gallery pick replaces it with a cache file named after the picked image.
     */
    private var imageFile: File? = null
    /**
     * Stays null until a card image is requested; openImageIntent gives it a fresh
     * IMGCARD-<millis>.jpg for each tap, and a gallery pick then replaces it.
     */
    private var cardFile: File? = null
    /**
     * The gallery file whose bytes are copied into the cache before cropping.
     */
    private var fileSource: File? = null
    /**
     * Reassigned on every showCountryDialog call, so it always holds the most recently opened
     * picker dialog.
     */
    internal lateinit var dialog: Dialog

    /**
     * Set by the image click listeners just before openImageIntent. The crop result carries no
     * hint of which picture it belongs to, so this flag alone decides whether it goes to the card
     * or the profile view.
     */
    private var isCardImage = false
    /**
     * The camera writes its photo here through EXTRA_OUTPUT, and the camera branch of
     * onActivityResult reads it back as the crop source.
     */
    private var outputFileUri: Uri? = null
    private var imageCover: Bitmap? = null
    /**
     * Both flags turn true after a crop finishes, or in setUpdateData when an existing profile is
     * edited.
     */
    private var isCardImageUploaded = false
    private var isProfileImageUploaded = false

    /**
     * These codes tell the two chooser results apart in onActivityResult; UCrop's own result comes
     * back under UCrop.REQUEST_CROP.
     */
    private val YOUR_SELECT_PICTURE_REQUEST_CODE = 12
    private val SELECT_CARD_REQUEST_CODE = 22
    private val GALLERY = 1
    private val CAMERA = 2
    /**
     * Shared by every crop request; initData sets full quality and the primary colour for the
     * status bar and toolbar.
     */
    var options = UCrop.Options()

    companion object {
        // Returns a new fragment with no arguments; all its state is read from the host activity.
        fun createInstance(): FragmentUserDetail {
            return FragmentUserDetail()
        }
    }

    /**
     * An id of 0 means no parent user. In that case the fields stay editable, country and region
     * are validated, and the button moves the pager instead of posting.
     */
    private var parentUser = UserData()

    /**
     * Runs when the pager shows or hides this page. It reads the lateinit views, so onCreateView
     * must have run before the page becomes visible.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        if (isVisibleToUser) {
            if ((activity as ActivitySignUp).isEditProfile) {
                val currentUser = libFile?.getCurrentUser(activity!!)
                // The role match ignores case, so "team" also counts. A non-Team user in edit mode
                // leaves parentUser as it already was.
                if (currentUser!!.systemRole.equals("Team", true)) {
                    parentUser = libFile?.getCurrentUser(activity!!)!!
                }
            } else {
                parentUser = (activity as ActivitySignUp).parentUser
            }

            Log.v("IDM", "PARENT USER DETAIL : " + parentUser.id)

            // With a parent user, the shared company, address, location and description fields are
            // filled from that user and locked, and the button is relabelled as submit.
            if (parentUser.id != 0) {
                etCompany.setText(parentUser.company)
                etCompany.isEnabled = false
                etAddress.setText(parentUser.address)
                etAddress.isEnabled = false
                tvCountry.setText(parentUser.country)
                tvCountry.isEnabled = false
                tvRegion.setText(parentUser.region)
                tvRegion.isEnabled = false
                etAboutYou.setText(parentUser.description)
                etAboutYou.isEnabled = false
                btnSignUp.text = getString(R.string.txt_submit)
            }
        }
    }

    /**
     * initData must run before initUi: it creates imageFile and the crop options that the picture
     * listeners later depend on.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        layoutView = inflater.inflate(R.layout.fragment_user_detail, null)
        initData()
        initUi()
        return layoutView
    }

    /**
     * Only RESULT_OK is handled, so a cancelled chooser or crop changes nothing on screen. Both
     * pick branches start UCrop with this fragment as the target, so the cropped result comes back
     * through this same method.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SELECT_CARD_REQUEST_CODE) {
                // A camera may answer with no intent, or with one that carries no picture URI
                val isCamera = if (data == null || data.data == null) true else {
                    val action = data.action
                    // A null action counts as a gallery pick, so a result with a URI is treated as
                    // a camera shot only when its action is ACTION_IMAGE_CAPTURE.
                    action?.equals(MediaStore.ACTION_IMAGE_CAPTURE) ?: false
                }

                if (isCamera) {
                    // For a card, outputFileUri was built from cardFile, so the crop reads from
                    // and writes back to the same file. At 19:12, a 1000-pixel width would need
                    // about 632 pixels of height, so the 500-pixel height limit is the one that
                    // binds.
                    val selectedImageUri: Uri = outputFileUri!!
                    UCrop.of(selectedImageUri, Uri.fromFile(cardFile))
                            .withAspectRatio(19F, 12F)
                            .withMaxResultSize(1000, 500)
                            .withOptions(options).start(activity!!, this)
                } else {
                    // Gallery branch: the MediaStore DATA column is queried to turn the picked
                    // content URI into a file path.
                    val selectedImageUri = data?.data
                    val filePathColumn = arrayOf(MediaStore.Images.Media.DATA)
                    // look up the file path of the picked image
                    val cursor: Cursor? =
                            activity?.contentResolver?.query(selectedImageUri, filePathColumn, null, null, null)
                    cursor?.moveToFirst()
                    val columnIndex = cursor?.getColumnIndex(filePathColumn[0])
                    // When the query returns no cursor, every step above is skipped and filePath
                    // stays null.
                    val filePath:String? = cursor?.getString(columnIndex!!)
                    cursor?.close()
                    try {
                        // A row with no file path makes File throw, which the catch reports
                        fileSource = File(filePath)
                        // The card target becomes a cache file named after the source, which
                        // replaces the IMGCARD file that openImageIntent created.
                        cardFile = File(activity?.getExternalCacheDir(), fileSource?.name)
                        Log.v("IDM", "IMAGE 5 $selectedImageUri , ${Uri.fromFile(cardFile)}")

                        // After this copy, cardFile holds the uncropped picture until UCrop
                        // overwrites it. If the crop is cancelled, the copy stays and is what
                        // setUpUserDetail later hands on.
                        copyImage(fileSource!!, cardFile!!)

                        // The crop reads from the original content URI, not from the copy; the
                        // copy only ensures the output file already has the picture.
                        UCrop.of(selectedImageUri!!, Uri.fromFile(cardFile))
                                .withAspectRatio(19F, 12F)
                                .withMaxResultSize(1000, 500)
                                .withOptions(options).start(activity!!, this)

                    } catch (th: Throwable) {
                        Toast.makeText(activity, "Cannot upload Image", Toast.LENGTH_SHORT).show()
                        th.printStackTrace()
                    }
                }

            }

            // for profile picture
            if (requestCode == YOUR_SELECT_PICTURE_REQUEST_CODE) {
                // A camera may answer with no intent, or with one that carries no picture URI
                val isCamera = if (data == null || data.data == null) true else {
                    val action = data.action
                    action?.equals(MediaStore.ACTION_IMAGE_CAPTURE) ?: false
                }

                if (isCamera) {
                    val selectedImageUri: Uri = outputFileUri!!
                    // The profile crop is square and at most 500 by 500, written into imageFile.
                    UCrop.of(selectedImageUri, Uri.fromFile(imageFile))
                            .withAspectRatio(12F, 12F)
                            .withMaxResultSize(500, 500)
                            .withOptions(options).start(activity!!, this)
                } else {
                    val selectedImageUri = data?.data
                    val filePathColumn = arrayOf(MediaStore.Images.Media.DATA)
                    // look up the file path of the picked image
                    val cursor: Cursor? =
                            activity?.contentResolver?.query(selectedImageUri, filePathColumn, null, null, null)
                    cursor?.moveToFirst()
                    val columnIndex = cursor?.getColumnIndex(filePathColumn[0])
                    val filePath:String? = cursor?.getString(columnIndex!!)
                    cursor?.close()
                    try {
                        // A row with no file path makes File throw, which the catch reports
                        fileSource = File(filePath)
                        // Same handling as the card branch, but the copy and the crop land in the
                        // profile file.
                        imageFile = File(activity?.getExternalCacheDir(), fileSource?.name)
                        Log.v("IDM", "IMAGE 5 $selectedImageUri , ${Uri.fromFile(imageFile)}")

                        copyImage(fileSource!!, imageFile!!)

                        UCrop.of(selectedImageUri!!, Uri.fromFile(imageFile))
                                .withAspectRatio(12F, 12F)
                                .withMaxResultSize(500, 500)
                                .withOptions(options).start(activity!!, this)

                    } catch (th: Throwable) {
                        Toast.makeText(activity, "Cannot upload Image", Toast.LENGTH_SHORT).show()
                        th.printStackTrace()
                    }
                }

            } else if (requestCode == UCrop.REQUEST_CROP) {
                Log.v("IDM", "IMAGE 5 CROP FILE")

                try {
                    // The flag still holds the value from the last image tap, which decides which
                    // file is decoded and which view shows it.
                    if (isCardImage) {
                        // Hides the upload prompt so the cropped card image takes its place.
                        llUploadCard.visibility = View.GONE
                        imageCover = BitmapFactory.decodeFile(
                                cardFile?.absolutePath)
                        val bos = ByteArrayOutputStream()
                        imageCover?.compress(Bitmap.CompressFormat.JPEG, 100, bos)
                        ivCardImage.setImageBitmap(imageCover)
                        isCardImageUploaded = true
                    } else {
                        imageCover = BitmapFactory.decodeFile(
                                imageFile?.absolutePath)
                        val bos = ByteArrayOutputStream()
                        imageCover?.compress(Bitmap.CompressFormat.JPEG, 100, bos)
                        ivProfile.setImageBitmap(imageCover)
                        isProfileImageUploaded = true
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.v("IDM", "IMAGE 5 ${Unit}")
                    e.printStackTrace()
                }

            }
        }
    }

    /**
     * Copies the file in 1024-byte chunks. For example, a 2500-byte file is read as 1024, 1024 and
     * 452 bytes, and then read returns -1 and the loop ends. Any IOException from opening, reading
     * or writing goes to the caller, whose catch shows a toast.
     */
    @Throws(IOException::class)
    private fun copyImage(src: File, dest: File) {
        val inputStream = FileInputStream(src)
        val os = FileOutputStream(dest)

        val buffer = ByteArray(1024)
        var length = 0

        // Kotlin assignments are not expressions, so the lambda both stores the read count and
        // returns it for the comparison.
        while ({ length = inputStream.read(buffer); length }() > 0) {
            os.write(buffer, 0, length)
        }
        Log.d("IDM", "File Copied !!! ")
        inputStream.close()
        os.close()
    }

    /**
     * Runs from onCreateView before any view exists, so it only prepares data: it empties the
     * region list, sets the crop styling and picks a time-stamped default profile file.
     */
    override fun initData() {
        super.initData()

        alRegion = arrayListOf()
        options.setCompressionQuality(100)
        options.setStatusBarColor(ContextCompat.getColor(activity!!, R.color.colorPrimary))
        options.setToolbarColor(ContextCompat.getColor(activity!!, R.color.colorPrimary))
        imageFile = File(activity?.getExternalCacheDir(), "IMG-" + System.currentTimeMillis() + ".jpg")
    }

    /**
     * Fields that get a red asterisk in their hint (name, company, country and region) are the
     * ones validated() can reject; address and description are never checked.
     */
    private fun initUi() {
        ivProfile = layoutView?.findViewById(R.id.ivProfile) as SelectableRoundedImageView
        ivProfile.setOnClickListener {
            isCardImage = false
            openImageIntent()
        }

        etName = layoutView?.findViewById(R.id.etName) as EditText
        etName.typeface = appData?.getFontRegular()
        val ssName = SpannableString("${getString(R.string.txt_name)}*")
        // The span covers only the last character, which is the appended asterisk. With a
        // four-letter label, for example, the text is five characters long and the span runs from
        // index 4 to 5.
        ssName.setSpan(ForegroundColorSpan(Color.RED), ssName.length - 1, ssName.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        etName.hint = ssName

        etCompany = layoutView?.findViewById(R.id.etCompany) as EditText
        etCompany.typeface = appData?.getFontRegular()
        val ssCompany = SpannableString("${getString(R.string.txt_company)}*")
        ssCompany.setSpan(ForegroundColorSpan(Color.RED), ssCompany.length - 1, ssCompany.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        etCompany.hint = ssCompany

        etAddress = layoutView?.findViewById(R.id.etAddress) as EditText
        etAddress.typeface = appData?.getFontRegular()

        tvCountry = layoutView?.findViewById(R.id.tvCountry) as TextView
        tvCountry.typeface = appData?.getFontRegular()
        val ssCountry = SpannableString("${getString(R.string.txt_country)}*")
        ssCountry.setSpan(ForegroundColorSpan(Color.RED), ssCountry.length - 1, ssCountry.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        tvCountry.hint = ssCountry

        tvCountry.setOnClickListener {
            showCountryDialog(getString(R.string.txt_select_country))
        }

        tvRegion = layoutView?.findViewById(R.id.tvRegion) as TextView
        tvRegion.typeface = appData?.getFontRegular()
        val ssRegion = SpannableString("${getString(R.string.txt_region)}*")
        ssRegion.setSpan(ForegroundColorSpan(Color.RED), ssRegion.length - 1, ssRegion.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        tvRegion.hint = ssRegion
        // The region picker starts disabled, and this fragment never enables it.
        tvRegion.isEnabled = false

        tvRegion.setOnClickListener {
            showCountryDialog(getString(R.string.txt_select_region))
        }

        etAboutYou = layoutView?.findViewById(R.id.etAboutYou) as EditText
        etAboutYou.typeface = appData?.getFontRegular()


        ivCardImage = layoutView?.findViewById(R.id.ivCardImage) as ImageView
        ivCardImage.setOnClickListener {
            isCardImage = true
            openImageIntent()
        }

        llUploadCard = layoutView?.findViewById(R.id.llUploadCard) as LinearLayout
        // The card image and the upload panel both open the chooser in card mode, so either can
        // replace the card.
        llUploadCard.setOnClickListener {
            isCardImage = true
            openImageIntent()
        }

        ivCard = layoutView?.findViewById(R.id.ivCard) as ImageView
        // SRC_IN keeps the icon's shape (its alpha) and fills it with the primary colour.
        ivCard.setColorFilter(ContextCompat.getColor(activity!!.applicationContext, R.color.colorPrimary), android.graphics.PorterDuff.Mode.SRC_IN)

        tvUploadCard = layoutView?.findViewById(R.id.tvUploadCard) as TextView
        tvUploadCard.typeface = appData?.getFontRegular()

        cbTerms = layoutView?.findViewById(R.id.cbTerms) as CheckBox
        cbTerms.typeface = appData?.getFontRegular()

        rlAnimate = layoutView?.findViewById(R.id.rlAnimate) as RelativeLayout

        tvTermsCondtn = layoutView?.findViewById(R.id.tvTermsCondtn) as TextView
        tvTermsCondtn.typeface = appData?.getFontRegular()
        tvTermsCondtn.setOnClickListener {
            goToTermsConditionScreen()
        }

        btnSignUp = layoutView?.findViewById(R.id.btnSignUp) as Button
        btnSignUp.typeface = appData?.getFontRegular()
        btnSignUp.setOnClickListener {
            hideSoftKeyboard()
            // Fields are copied into signUpData only after every check passes, so a rejected form
            // leaves signUpData unchanged.
            if (validated()) {
                setUpUserDetail()

                // The server is called only when a parent user exists; otherwise the details are
                // kept in signUpData and the pager moves to page 2. In edit mode the edit endpoint
                // is used instead of sign-up.
                if (parentUser.id != 0) {
                    if (NetWorkConnection.isNetworkConnected(activity!!)) {
                        if (!(activity as ActivitySignUp).isEditProfile)
                            memberSignUp()
                        else
                            memberEditProfile()
                    } else
                        showOkAlertMessage(getString(R.string.txt_message), getString(R.string.txt_no_internet_connection), false)
                } else {
                    (activity as ActivitySignUp).vpSignUp.setCurrentItem(2, true)
                }
            }
        }

        // Runs last so every view it fills is already bound.
        if ((activity as ActivitySignUp).isEditProfile) {
            setUpdateData()
        }

    }

    /**
     * Marks both pictures as present and shows the stored ones from the server. It then fills the
     * text fields from signUpData and locks country and region.
     */
    private fun setUpdateData() {
        isProfileImageUploaded = true
        // A stored path is loaded only when it is not empty, prefixed with the image base URL and
        // shown with the circular request options.
        if (libFile?.getCurrentUser(activity!!)?.profilePicture != "") {
            Log.v("IDM", "IMAGE LOADING : PROFILE")
            Glide.with(activity!!)
                    .asBitmap()
                    .load("${AppConstants.URL_BASE_IMAGE}${libFile?.getCurrentUser(activity!!)?.profilePicture}")
                    .apply(requestOptionsCircle!!)
                    .into(ivProfile)
        }

        llUploadCard.visibility = View.GONE
        isCardImageUploaded = true
        if (libFile?.getCurrentUser(activity!!)?.businessCardPic != "") {
            Log.v("IDM", "IMAGE LOADING : BUSINESS CARD")
            Glide.with(activity!!)
                    .asBitmap()
                    .load("${AppConstants.URL_BASE_IMAGE}${libFile?.getCurrentUser(activity!!)?.businessCardPic}")
                    .apply(requestOptions!!)
                    .into(ivCardImage)
        }

        etName.setText((activity as ActivitySignUp).signUpData.name)
        etCompany.setText((activity as ActivitySignUp).signUpData.company)
        etAddress.setText((activity as ActivitySignUp).signUpData.address)
        tvCountry.setText((activity as ActivitySignUp).signUpData.country)
        tvCountry.isEnabled = false
        tvRegion.setText((activity as ActivitySignUp).signUpData.region)
        tvRegion.isEnabled = false
        etAboutYou.setText((activity as ActivitySignUp).signUpData.description)

        // Pre-checking the terms box lets the terms check in validated() pass when editing.
        cbTerms.isChecked = true
    }


    /**
     * The title decides the list: a case-insensitive match with the select-country text shows the
     * activity's country list, and any other title shows alRegion. Touching outside does not close
     * the dialog.
     */
    private fun showCountryDialog(titleTxt: String) {
        val displayMetrics = resources.displayMetrics
        val width = displayMetrics.widthPixels
        val height = displayMetrics.heightPixels

        dialog = Dialog(activity, R.style.ApprovalDialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setContentView(R.layout.item_dialog_country_list)

        val tvTitle = dialog.findViewById(R.id.tvTitle) as TextView
        tvTitle.typeface = appData?.getFontRegular()
        tvTitle.text = titleTxt

        val rvCountry = dialog.findViewById(R.id.rvCountry) as RecyclerView
        rvCountry.layoutManager = LinearLayoutManager(activity)

        if (titleTxt.equals(getString(R.string.txt_select_country), true))
            rvCountry.adapter = AdapterCountryList(activity!!, (activity as ActivitySignUp).alCountryList)
        else {
            rvCountry.adapter = AdapterRegionList(activity!!, alRegion)
        }

        dialog.show()
    }

    /**
     * Copies the text fields and both picture files into the activity's signUpData. Country and
     * region are not copied here; validated() reads their ids from signUpData as they already
     * stand.
     */
    private fun setUpUserDetail() {
        (activity as ActivitySignUp).signUpData.name = etName.text.toString()
        (activity as ActivitySignUp).signUpData.company = etCompany.text.toString()
        (activity as ActivitySignUp).signUpData.address = etAddress.text.toString()
        (activity as ActivitySignUp).signUpData.description = etAboutYou.text.toString()
        (activity as ActivitySignUp).signUpData.profilePicture = imageFile
        (activity as ActivitySignUp).signUpData.businessCardPicture = cardFile
    }

    /**
     * A card tap always gets a fresh output file, while the profile reuses imageFile. The output
     * URI is set before the intents are built because every camera intent carries it.
     */
    private fun openImageIntent() {
        // Determine Uri of camera image to  save.
        if (isCardImage) {
            cardFile = File(activity?.getExternalCacheDir(), "IMGCARD-" + System.currentTimeMillis() + ".jpg")
            outputFileUri = Uri.fromFile(cardFile)
        } else
            outputFileUri = Uri.fromFile(imageFile)

        val cameraIntents = ArrayList<Intent>()
        val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val packageManager = activity!!.packageManager
        val listCam = packageManager.queryIntentActivities(captureIntent, 0)
        // One explicit intent is built per installed camera app, so each appears as its own entry
        // beside the gallery in the chooser.
        for (res in listCam) {
            val packageName = res.activityInfo.packageName
            val intent = Intent(captureIntent)
            intent.component = ComponentName(res.activityInfo.packageName, res.activityInfo.name)
            intent.`package` = packageName
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri)
            cameraIntents.add(intent)
        }

        // Filesystem.
        val galleryIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        galleryIntent.type = "image/*"

        // Chooser of filesystem options.
        val chooserIntent = Intent.createChooser(galleryIntent, getString(R.string.txt_select_image))

        // Add the camera options.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toTypedArray<Parcelable>())

        // The request code records which picture was wanted, so onActivityResult can choose the
        // crop shape and target file.
        if (isCardImage) {
            startActivityForResult(chooserIntent, SELECT_CARD_REQUEST_CODE)
        } else
            startActivityForResult(chooserIntent, YOUR_SELECT_PICTURE_REQUEST_CODE)
    }

    /**
     * Checks run in order and stop at the first failure, which is shown in a snackbar, or in an
     * alert for the terms box. Country and region ids are required only for a new sign-up with no
     * parent user, since in the other cases those fields are filled in and locked.
     */
    private fun validated(): Boolean {
        if (!Validator.validateNameNotNull(etName.text.toString())) {
            showSnackBar(layoutView!!.findViewById(R.id.rlmain), getString(R.string.txt_err_name))
            return false
        }

        if (!Validator.validateNameNotNull(etCompany.text.toString())) {
            showSnackBar(layoutView!!.findViewById(R.id.rlmain), getString(R.string.txt_err_company_name))
            return false
        }

        if (!(activity as ActivitySignUp).isEditProfile && parentUser.id == 0) {
            if ((activity as ActivitySignUp).signUpData.countryId == 0) {
                showSnackBar(layoutView!!.findViewById(R.id.rlmain), getString(R.string.txt_err_country))
                return false
            }
        }

        if (!(activity as ActivitySignUp).isEditProfile && parentUser.id == 0) {
            if ((activity as ActivitySignUp).signUpData.regionId == 0) {
                showSnackBar(layoutView!!.findViewById(R.id.rlmain), getString(R.string.txt_err_state))
                return false
            }
        }

        if (!cbTerms.isChecked) {
            showOkAlertMessage(getString(R.string.txt_message), getString(R.string.txt_err_check_terms), false)
            return false
        }

        return true
    }

    /**
     * An inner class so its rows can use the fragment's fonts. Each row shows only the country
     * title; the dial-code view is hidden. A click is handed to CountryClickListener together with
     * this adapter and the row position.
     */
    inner class AdapterCountryList(context: Context, alCountry: ArrayList<CountryList>) : RecyclerView.Adapter<AdapterCountryList.MyViewHolder>() {

        internal var mcontext: Context? = null
        internal var alCountry: ArrayList<CountryList>? = null
        /**
         * Exposes the enclosing fragment to code that holds only the adapter.
         */
        internal val fragment get() = this@FragmentUserDetail

        init {
            this.mcontext = context
            this.alCountry = alCountry
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdapterCountryList.MyViewHolder {

            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_country_list, parent, false)

            return MyViewHolder(itemView)
        }

        override fun getItemCount(): Int {
            return alCountry!!.size
        }

        override fun onBindViewHolder(holder: AdapterCountryList.MyViewHolder, position: Int) {
            holder.tvDialCode.visibility = View.GONE
            holder.tvName.text = alCountry!![position].getTitle()

            holder.llMain.setOnClickListener(CountryClickListener(this, position))
        }

        //***********  VIEW HOLDER
        inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val llMain: LinearLayout = view.findViewById(R.id.llMain) as LinearLayout
            val tvDialCode: TextView = view.findViewById(R.id.tvDialCode) as TextView
            val tvName: TextView = view.findViewById(R.id.tvName) as TextView

            init {
                tvDialCode.typeface = appData?.getFontRegular()
                tvName.typeface = appData?.getFontRegular()
            }
        }
    }

    /**
     * Mirrors the country adapter on the same row layout, listing region titles and handing clicks
     * to RegionClickListener.
     */
    inner class AdapterRegionList(context: Context, alRegion: ArrayList<Region>) : RecyclerView.Adapter<AdapterRegionList.MyViewHolder>() {

        internal var mcontext: Context? = null
        internal var alRegion: ArrayList<Region>? = null
        internal val fragment get() = this@FragmentUserDetail

        init {
            this.mcontext = context
            this.alRegion = alRegion
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdapterRegionList.MyViewHolder {

            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_country_list, parent, false)

            return MyViewHolder(itemView)
        }

        override fun getItemCount(): Int {
            return alRegion!!.size
        }

        override fun onBindViewHolder(holder: AdapterRegionList.MyViewHolder, position: Int) {
            holder.tvDialCode.visibility = View.GONE
            holder.tvName.text = alRegion!![position].title

            holder.llMain.setOnClickListener(RegionClickListener(this, position))
        }

        //***********  VIEW HOLDER
        inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val llMain: LinearLayout = view.findViewById(R.id.llMain) as LinearLayout
            val tvDialCode: TextView = view.findViewById(R.id.tvDialCode) as TextView
            val tvName: TextView = view.findViewById(R.id.tvName) as TextView

            init {
                tvDialCode.typeface = appData?.getFontRegular()
                tvName.typeface = appData?.getFontRegular()
            }
        }
    }


    /**
     * Posts a multipart sign-up carrying the account, device, phone, verification and parent-user
     * fields, plus the name, description and any picture files. Company and address are not sent.
     */
    private fun memberSignUp() {
        val client = AsyncHttpClient()
        client.setTimeout(60000000)
        var signUpData = (activity as ActivitySignUp).signUpData

        val requestParams = RequestParams()
        try {
            requestParams.put("email", signUpData.email)
            requestParams.put("password", signUpData.password)
            requestParams.put("device_id", signUpData.deviceId)
            requestParams.put("device_type", "android")
            requestParams.put("otp_verifiy_id", signUpData.otpVerifyId)
            requestParams.put("phone", signUpData.phone)
            requestParams.put("parent_user_id", parentUser.id)
            requestParams.put("name", signUpData.name)
            requestParams.put("description", signUpData.description)
            // Only pictures the user picked exist as files; putting another one throws and
            // would skip the rest
            if (signUpData.profilePicture?.exists() == true)
                requestParams.put("profile_picture", signUpData.profilePicture)
            if (signUpData.businessCardPicture?.exists() == true)
                requestParams.put("business_card_pic", signUpData.businessCardPicture)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        client.post(AppConstants.URL_MEMBER_SIGNUP,
                requestParams,
                object : AsyncHttpResponseHandler() {
                    // The rlAnimate overlay is shown for the whole request and hidden by both
                    // outcomes.
                    override fun onStart() {
                        super.onStart()
                        rlAnimate.visibility = View.VISIBLE
                    }

                    override fun onSuccess(statusCode: Int, headers: Array<out Header>?, responseBody: ByteArray?) {
                        rlAnimate.visibility = View.GONE
                        try {
                            val response = String(responseBody!!, Charset.forName("UTF-8"))
                            Log.v("IDM", "MEMBER SIGNUP RESPONSE : " + statusCode)

                            val userResponse = GsonBuilder().create().fromJson(response, UserWrapper::class.java)

                            // Both 200 and 201 count as success. The wrapper, user, token, email,
                            // password and id are stored before going to the main screen; any
                            // other code shows the server's message.
                            if (userResponse.statusCode == 200 || userResponse.statusCode == 201) {
                                libFile?.setCurrentUserWrapper(userResponse, activity!!)
                                libFile?.setCurrentUser(userResponse.user, activity!!)

                                libFile?.setToken(userResponse.token)
                                libFile?.setEmail(userResponse.user.email)
                                libFile?.setPassword(signUpData.password)
                                libFile?.setUserId(userResponse.user.id.toString())

                                goToMainScreen()
                            } else {
                                showOkAlertMessage(getString(R.string.txt_failed), userResponse.message, false)
                            }


                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    override fun onFailure(statusCode: Int, headers: Array<out Header>?, responseBody: ByteArray?, error: Throwable?) {
                        rlAnimate.visibility = View.GONE
                        showOkAlertMessage(getString(R.string.txt_failed), getString(R.string.txt_something_wrong), false)
                        error?.printStackTrace()
                        Log.v("IDM", "MEMBER SIGNUP RESPONSE FAILED : " + error?.message + "::" + error?.localizedMessage)
                    }
                })
    }

    /**
     * Posts an authenticated profile edit using the stored bearer token and user id. Unlike
     * sign-up, it also sends company and address.
     */
    private fun memberEditProfile() {
        val client = AsyncHttpClient()
        client.setTimeout(60000000)
        client.addHeader("Authorization", "Bearer ${libFile?.token}")
        var signUpData = (activity as ActivitySignUp).signUpData

        val requestParams = RequestParams()
        try {
            requestParams.put("user_id", libFile?.userId)
            requestParams.put("phone", signUpData.phone)
            requestParams.put("otp_verifiy_id", signUpData.otpVerifyId)

            requestParams.put("name", signUpData.name)
            requestParams.put("company", signUpData.company)
            requestParams.put("address", signUpData.address)
            requestParams.put("description", signUpData.description)

            if (signUpData.profilePicture?.exists() == true)
                requestParams.put("profile_picture", signUpData.profilePicture)
            if (signUpData.businessCardPicture?.exists() == true)
                requestParams.put("business_card_pic", signUpData.businessCardPicture)

        } catch (e: Exception) {
            e.printStackTrace()
        }

        Log.v("IDM", "URL EDIT PROFILE : http://203.0.113.10/api/editprofile, \n ${requestParams.toString()}")

        client.post(AppConstants.URL_EDIT_PROFILE,
                requestParams,
                object : AsyncHttpResponseHandler() {
                    override fun onStart() {
                        super.onStart()
                        rlAnimate.visibility = View.VISIBLE
                    }

                    override fun onSuccess(statusCode: Int, headers: Array<out Header>?, responseBody: ByteArray?) {
                        rlAnimate.visibility = View.GONE
                        try {
                            val response = String(responseBody!!, Charset.forName("UTF-8"))
                            Log.v("IDM", "EDIT PROFILE RESPONSE : " + response)


                            val jsonObject = JSONObject(response)
                            // The has check means a body without status_code falls to the else
                            // branch. Only exactly 200 succeeds here, unlike the 200 or 201
                            // accepted by sign-up.
                            if (jsonObject.has("status_code") && jsonObject.getInt("status_code") == 200) {
                                // The user record is read from the userInformation object and
                                // stored. The activity then finishes with RESULT_OK so its caller
                                // can tell the edit succeeded.
                                val userData = GsonBuilder().create().fromJson(jsonObject.getJSONObject("userInformation").toString(), UserData::class.java)

                                libFile?.setCurrentUser(userData, activity!!)

                                activity?.setResult(Activity.RESULT_OK)
                                (activity as ActivitySignUp).finishSignUpActivity()
                            } else {
                                // A missing message key throws here and is caught below, so no
                                // alert is shown in that case.
                                showOkAlertMessage(getString(R.string.txt_failed), jsonObject.getString("message"), false)
                            }

                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    override fun onFailure(statusCode: Int, headers: Array<out Header>?, responseBody: ByteArray?, error: Throwable?) {
                        rlAnimate.visibility = View.GONE
                        showOkAlertMessage(getString(R.string.txt_failed), getString(R.string.txt_something_wrong), false)
                        error?.printStackTrace()
                        Log.v("IDM", "EDIT PROFILE RESPONSE FAILED : " + error?.message + "::" + error?.localizedMessage)
                    }
                })
    }
}
