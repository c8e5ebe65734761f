/*
 * Runs a chat screen with a side drawer, a message list and a composer that sends text or one
 * cropped image. onCreate reads the stored user and the cached conversation id, connects the
 * application's socket and registers listeners, builds the views, then either asks the server for
 * a conversation id or loads the history directly. alChatMessage is the one list the adapter
 * shows: getChatMessages replaces it, while the socket listener and local sends append to it. An
 * attachment moves from camera or gallery into imageFile, through UCrop, and back into
 * onActivityResult. There it is echoed locally and uploaded, and imageFile and isAttachment are
 * cleared only after a successful send.
 */
package com.app.gdca

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.LinearLayout
import android.widget.Toast

import com.app.gdca.model.ChatAttachments
import com.app.gdca.model.ChatMessage
import com.app.gdca.model.UserData
import com.app.gdca.model.UserDetails
import com.app.gdca.adapter.AdapterSocialChat
import com.app.gdca.network.APIClient
import com.app.gdca.network.ApiInterface
import com.bumptech.glide.Glide
import com.github.nkzawa.emitter.Emitter
import com.github.nkzawa.socketio.client.Socket
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.yalantis.ucrop.UCrop

import io.codetail.animation.SupportAnimator
import io.codetail.animation.ViewAnimationUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.activity_guest_main.*

import nl.psdcompany.duonavigationdrawer.widgets.DuoDrawerToggle

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.json.JSONException
import org.json.JSONObject

class ActivityGuestMain : ActivityBase() {

    /**
     * Set by the first back press when the fragment back stack is empty; once true, the next press
     * at that level finishes normally. Nothing in this class sets it back to false.
     */
    private var isExit: Boolean = false

    /**
     * Configured once in initData and passed to every UCrop launch in onActivityResult.
     */
    var options: UCrop.Options = UCrop.Options()
    /**
     * FileProvider URI given to the camera app as its output target; the camera writes through it
     * into imageFile, which is what gets cropped afterwards.
     */
    private var outputFileUri: Uri? = null
    private var imageFilePath: String? = null
    /**
     * Request codes matched in onActivityResult, which also receives UCrop.REQUEST_CROP, so these
     * values must stay distinct from it and from each other.
     */
    private val GALLERY = 1
    private val CAMERA = 2
    /**
     * The one file carried through capture or pick, crop, local echo and upload. It is the camera
     * target or the cache copy of a gallery image, and it is also UCrop's output, so the cropped
     * result overwrites it.
     */
    private var imageFile: File? = null
    /**
     * Original gallery file resolved through MediaStore; used only as the copy source and to name
     * the cache copy.
     */
    private var fileSource: File? = null

    /**
     * Taken from the application, so this screen only adds and removes its own listeners on it.
     */
    private var mSocket: Socket? = null

    /**
     * Reloaded in onResume, while currentUser is built from it only once, in initData.
     */
    private lateinit var loginUser: UserData
    /**
     * The same instance is handed to AdapterSocialChat, so every change here must be followed by
     * notifyDataSetChanged.
     */
    private lateinit var alChatMessage: ArrayList<ChatMessage>
    private lateinit var adpSocialChat: AdapterSocialChat
    private lateinit var currentUser: UserData
    /**
     * Zero means no conversation is known yet; that value picks getConversationId over
     * getChatMessages in onCreate.
     */
    private var conversationId = 0
    /**
     * Read by both addNewMessageData and sendChatMessages to decide whether imageFile goes with
     * the message.
     */
    private var isAttachment = false

    /**
     * Starts true, so the first tap on the attachment icon reveals the panel; makeEffect flips it
     * on each toggle.
     */
    private var menuClosed = true
    private lateinit var llAttachments: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guest_main)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        val toggle = DuoDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close)
        drawer.setDrawerListener(toggle)
        toggle.syncState()

        // Must run before the socket listeners and initUi, because they use loginUser,
        // conversationId and alChatMessage.
        initData()

        // initData has already run, so the "join" sent from onConnect carries the cached
        // conversationId. It is still 0 when none was cached; getConversationId joins again.
        mSocket = (application as ChatApplication).socket
        mSocket?.connect()
        mSocket?.on(Socket.EVENT_CONNECT, onConnect)
        mSocket?.on(Socket.EVENT_DISCONNECT, onDisconnect)
        mSocket?.on(Socket.EVENT_CONNECT_ERROR, onConnectError)
        mSocket?.on(Socket.EVENT_CONNECT_TIMEOUT, onConnectError)
        mSocket?.on("message", onNewMessage)

        // Creates adpSocialChat, which onNewMessage and both REST callbacks notify.
        initUi()

        // A cached id skips the lookup and loads history at once.
        if (conversationId == 0)
            getConversationId()
        else
            getChatMessages()
    }

    /**
     * The socket belongs to the application and outlives this screen, so the listeners added in
     * onCreate are removed here.
     */
    override fun onDestroy() {
        super.onDestroy()
        mSocket?.off(Socket.EVENT_CONNECT, onConnect)
        mSocket?.off(Socket.EVENT_DISCONNECT, onDisconnect)
        mSocket?.off(Socket.EVENT_CONNECT_ERROR, onConnectError)
        mSocket?.off(Socket.EVENT_CONNECT_TIMEOUT, onConnectError)
        mSocket?.off("message", onNewMessage)
    }

    /**
     * A fragment on the back stack is popped first; only at the root does the press-twice-to-exit
     * rule apply.
     */
    override fun onBackPressed() {

        val manager = supportFragmentManager
        if (manager.backStackEntryCount > 0) {
            manager.popBackStack()
        } else {
            if (isExit)
                super.onBackPressed()
            else {
                isExit = true
                Toast.makeText(this, "Press back again to exit", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Throws if no current user is stored. Replacing loginUser here does not rebuild
        // currentUser, so local echoes keep the data copied in initData.
        loginUser = getLibFile()?.getCurrentUser(applicationContext)!!

        Glide.with(applicationContext)
                .asBitmap()
                .load(AppConstants.URL_BASE_IMAGE + loginUser.profilePicture)
                .apply(requestOptionsCircle!!)
                .into(ivUserImg)

        tvName.text = loginUser.name
        tvCity.text = loginUser.country
    }

    /**
     * Socket callbacks arrive off the main thread, so all list and view work is posted with
     * runOnUiThread. getInt and getString throw JSONException for a missing key, and then the
     * message is logged and dropped. Only the first attachment is kept: an array of three entries
     * adds one ChatAttachments, built from index 0.
     */
    private val onNewMessage = Emitter.Listener {
        runOnUiThread(java.lang.Runnable {
            val data = it[0] as JSONObject
            try {
                Log.v("IDM", "NEW MESSAGE SOCIAL : $data")
                val message = ChatMessage()
                message.id = data.getInt("message_id")

                message.conversationId = data.getInt("conversation_id")
                message.userId = data.getInt("sender")
                message.user.userDetail.name = data.getString("sender_name")
                message.text = data.getString("msg")
                message.read = 0
                message.createdAt = data.getString("time")

                if (data.has("attachments") && data.getJSONArray("attachments").length() > 0) {
                    val array = data.getJSONArray("attachments")
                    val attachment = ChatAttachments()
                    attachment.id = (array.get(0) as JSONObject).getInt("id")
                    attachment.attachment = (array.get(0) as JSONObject).getString("attachment")
                    attachment.createdAt = (array.get(0) as JSONObject).getString("created_at")
                    message.alAttachment.add(attachment)
                }
                alChatMessage.add(message)

                adpSocialChat.notifyDataSetChanged()
                // Keeps the newest message in view; with 5 items the list scrolls to position 4.
                rvMessages.scrollToPosition(alChatMessage.size - 1)
            } catch (e: JSONException) {
                Log.e("IDM", "NEW MESSAGE EXCEPTION : " + e.message)
            }
        })
    }


    /**
     * Sends "join" with the current conversationId, so the id must be set before this runs.
     * getConversationId also calls it directly with no arguments, which works because the lambda
     * never reads them.
     */
    private val onConnect = Emitter.Listener {
        runOnUiThread(Runnable {
            try {
                val obj = JSONObject()
                obj.put("sender", loginUser.id)
                obj.put("conversation", conversationId)
                obj.put("group", 0)
                obj.put("conversation_type", 0)

                mSocket?.emit("join", obj)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        })
    }

    private val onDisconnect = Emitter.Listener {
        runOnUiThread(Runnable {
            Log.i("IDM", "SOCKET CONNECTION : diconnected")

        })
    }

    /**
     * Reads the first event argument, so the error event must carry at least one.
     */
    private val onConnectError = Emitter.Listener {
        runOnUiThread(Runnable {
            Log.e("IDM", "SOCKET CONNECTION : Error connecting : " + it[0].toString())
        })
    }

    /**
     * The three request codes chain together: GALLERY or CAMERA launches UCrop, and REQUEST_CROP
     * sends the message. Any result other than RESULT_OK is ignored, so a cancelled crop leaves
     * imageFile set while isAttachment stays false.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == GALLERY) {
                val contentURI = data?.data
                val filePath = arrayOf(MediaStore.Images.Media.DATA)
                // The file path comes from the DATA column. The file is copied into
                // externalCacheDir under the same name, and UCrop then crops from the content URI
                // into that copy. A missing cursor, column or file ends in the catch with a toast.
                val cursor = contentResolver?.query(contentURI, filePath, null, null, null)

                try {
                    cursor?.moveToFirst()
                    val columnIndex = cursor?.getColumnIndex(filePath[0])
                    val picturePath = cursor?.getString(columnIndex!!)
                    fileSource = File(picturePath)
                    imageFile = File(externalCacheDir, fileSource?.name)
                    copyImage(fileSource!!, imageFile!!)

                    UCrop.of(contentURI!!, Uri.fromFile(imageFile))
                            .withOptions(options)
                            .start(this)

                } catch (ex: Throwable) {
                    Toast.makeText(this, "Cannot upload Image", Toast.LENGTH_SHORT).show()
                    ex.printStackTrace()
                }
                cursor?.close()

            } else if (requestCode == CAMERA) {
                // Crops the captured photo in place: the source and destination are the same file.
                UCrop.of(Uri.fromFile(imageFile), Uri.fromFile(imageFile))
                        .withOptions(options)
                        .start(this)

            } else if (requestCode == UCrop.REQUEST_CROP) {
                // isAttachment must be set before both calls, which read it. The text box is
                // cleared only afterwards because both also read its text, so any typed text goes
                // out as the image's caption.
                isAttachment = true
                addNewMessageData()
                sendChatMessages()

                etMessage.setText("")
            }
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1: a 2500-byte file is written as 1024, 1024
     * and 452 bytes. An IOException propagates to the caller, and the gallery path catches it.
     */
    private fun copyImage(src: File, dst: File) {
        val inStream = FileInputStream(src)
        val outStream = FileOutputStream(dst)
        val buffer = ByteArray(1024)
        var length: Int
        //copy the file content in bytes
        length = inStream.read(buffer)

        while (length > 0) {
            outStream.write(buffer, 0, length)
            length = inStream.read(buffer)
        }

        Log.d("IDM", "File Copied !!! ")

        inStream.close()
        outStream.close()
    }

    /**
     * Both lookups use !!, so a missing lib file, user or cached id throws here during onCreate.
     */
    override fun initData() {
        super.initData()

        alChatMessage = ArrayList()
        currentUser = UserData()
        loginUser = getLibFile()?.getCurrentUser(applicationContext)!!
        conversationId = getLibFile()?.socialChatConversationId!!

        setCurrentUserData()

        // Quality 100 keeps UCrop from adding compression; free-style crop lets the user resize
        // the crop box freely.
        options.setCompressionQuality(100)
        options.setStatusBarColor(resources.getColor(R.color.colorPrimary))
        options.setToolbarColor(resources.getColor(R.color.colorPrimary))
        options.setFreeStyleCropEnabled(true)
    }

    /**
     * Copies loginUser into a UserData with a nested UserDetails, giving local echoes the same
     * user shape that messages parsed from the server carry.
     */
    private fun setCurrentUserData() {
        currentUser.id = loginUser.id
        currentUser.email = loginUser.email
        currentUser.status = loginUser.status
        currentUser.systemRole = loginUser.systemRole
        currentUser.parentUserId = loginUser.parentUserId
        currentUser.otpVerifyId = loginUser.otpVerifyId

        val userDetails = UserDetails()
        userDetails.userId = loginUser.id
        userDetails.name = loginUser.name
        userDetails.company = loginUser.company
        userDetails.address = loginUser.address
        userDetails.phone = loginUser.phone
        userDetails.description = loginUser.description
        userDetails.profilePicture = loginUser.profilePicture
        userDetails.businessCardPic = loginUser.businessCardPic

        currentUser.userDetail = userDetails
    }

    private fun initUi() {
        tvTitle.typeface = getAppData()?.fontRegular
        tvTitle.text = getString(R.string.txt_social_chat)

        tvSocialChat.typeface = getAppData()?.fontLight
        ivSocialChat.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)

        tvProfile.typeface = getAppData()?.fontLight
        ivProfile.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)

        // Hides every drawer entry except Profile and Social Chat.
        llPosting.visibility = View.GONE
        llMessage.visibility = View.GONE
        llApproval.visibility = View.GONE
        llGrayList.visibility = View.GONE
        llSubscription.visibility = View.GONE
        llSettings.visibility = View.GONE

        llProfile.setOnClickListener { loadDrawerItems(AppConstants.LOAD_PROFILE) }
        llSocialChat.setOnClickListener { loadDrawerItems(AppConstants.LOAD_SOCIAL_CHAT) }

        ivUserImg.setOnClickListener { loadDrawerItems(AppConstants.LOAD_PROFILE) }


        rvMessages.setHasFixedSize(true)
        val layoutManager = LinearLayoutManager(this)
        rvMessages.layoutManager = layoutManager
        // Receives alChatMessage itself, so the adapter sees later additions and clears.
        adpSocialChat = AdapterSocialChat(applicationContext, alChatMessage, this)
        rvMessages.adapter = adpSocialChat

        llAttachments = findViewById(R.id.llAttachments)
        tvCamera.typeface = getAppData()?.fontRegular
        tvGallery.typeface = getAppData()?.fontRegular

        llCamera.setOnClickListener { takePhotoFromCamera() }

        llGallery.setOnClickListener { choosePhotoFromGallery() }

        // Toggles the attachment panel; the camera and gallery handlers call makeEffect again,
        // which toggles it closed after a choice.
        ivAttachment.setOnClickListener {
            hideSoftKeyboard()
            makeEffect(llAttachments, llAttachments.right, llAttachments.bottom)
        }

        // Sends only when the text is not exactly empty, so whitespace-only text is still sent.
        // isAttachment is reset first, so a pending image is not attached to a plain text message.
        ivSend.setOnClickListener {
            if (etMessage.text.toString() != "") {
                isAttachment = false
                addNewMessageData()
                sendChatMessages()
                etMessage.setText("")
            }
        }
    }

    /**
     * Only LOAD_PROFILE acts. LOAD_SOCIAL_CHAT and any other value just close the drawer.
     */
    private fun loadDrawerItems(position: Int) {
        when (position) {

            AppConstants.LOAD_PROFILE -> goToProfileScreen()

            else -> {
            }
        }

        drawer.closeDrawer()
    }

    /**
     * Runs the panel toggle after launching the picker, which closes the panel that was opened to
     * reach this button.
     */
    private fun choosePhotoFromGallery() {
        val galleryIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        galleryIntent.type = "image/*"
        startActivityForResult(galleryIntent, GALLERY)

        makeEffect(llAttachments, llAttachments.right, llAttachments.bottom)
    }

    /**
     * The panel toggle at the end runs even when no camera app resolves or the file cannot be
     * created.
     */
    private fun takePhotoFromCamera() {
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        // Ensure that there is a camera activity to handle the intent
        if (cameraIntent.resolveActivity(packageManager) != null) {
            // Create the File where the photo should go
            try {
                imageFile = createImageFile()
            } catch (ex: IOException) {
                ex.printStackTrace()
            }
            // Continue only if the File was successfully created
            if (imageFile != null) {
                // The authority is the package name plus ".provider", so a FileProvider must be
                // declared with exactly that authority, or getUriForFile throws.
                outputFileUri = FileProvider.getUriForFile(this, this.packageName + ".provider", imageFile!!)
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri)
                this.startActivityForResult(cameraIntent, CAMERA)
            }
        }
        makeEffect(llAttachments, llAttachments.right, llAttachments.bottom)
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val imageFileName = "IMG_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date()) + "_"
        // createTempFile inserts random digits between prefix and suffix, so two photos taken in
        // the same second still get different names.
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val file = File.createTempFile(
                imageFileName, /* prefix */
                ".jpg", /* suffix */
                storageDir      /* directory */
        )

        imageFilePath = file.absolutePath
        return file
    }

    /**
     * Toggles the attachment panel with a circular reveal centred at (x, y). The radius runs from
     * 0 to max(width, height) to open and back to 0 to close: a 600×200 panel reveals to radius
     * 600. On close, the panel becomes INVISIBLE and menuClosed becomes true only when the
     * animation ends. The NewApi suppression covers the platform call, which sits behind the SDK
     * 21 check.
     */
    @SuppressLint("NewApi")
    private fun makeEffect(layout: LinearLayout, x: Int, y: Int) {
        val height = layout.height
        val width = layout.width
        val endRadius = Math.max(width, height)
        if (Build.VERSION.SDK_INT < 21) {
            val anim = ViewAnimationUtils.createCircularReveal(layout, x, y, 0f, endRadius.toFloat())
            val animator = ViewAnimationUtils.createCircularReveal(layout, x, y, 0f, endRadius.toFloat())
            animator.setInterpolator(AccelerateDecelerateInterpolator())
            animator.setDuration(800)
            val reverseAnimator = animator.reverse()
            // Below API 21, the support-library animator is used; closing plays its reversed copy.
            if (menuClosed) {
                layout.visibility = View.VISIBLE
                animator.start()
                menuClosed = false
            } else {
                reverseAnimator.addListener(object : SupportAnimator.AnimatorListener {
                    override fun onAnimationCancel() {}

                    override fun onAnimationEnd() {
                        layout.visibility = View.INVISIBLE
                        menuClosed = true
                    }

                    override fun onAnimationRepeat() {}

                    override fun onAnimationStart() {}
                })
                reverseAnimator.start()
            }
        } else {
            // From API 21, the platform animator is used, with the radii swapped for closing.
            if (menuClosed) {
                val anim = android.view.ViewAnimationUtils.createCircularReveal(layout, x, y, 0f, endRadius.toFloat())
                layout.visibility = View.VISIBLE
                anim.start()
                menuClosed = false

            } else {
                val anim = android.view.ViewAnimationUtils.createCircularReveal(layout, x, y, endRadius.toFloat(), 0f)
                anim.addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        layout.visibility = View.INVISIBLE
                        menuClosed = true
                    }
                })
                anim.start()
            }
        }
    }

    /**
     * Appends the outgoing message locally before the server answers, so it appears at once. It
     * has no server id, and an attachment is stored as the local absolute path of imageFile.
     * createdAt uses the shared dateFormatter, which must be set or the !! throws.
     */
    private fun addNewMessageData() {
        val message = ChatMessage()
        message.conversationId = conversationId
        message.userId = currentUser.id
        message.text = etMessage.text.toString()
        message.read = 0
        message.createdAt = dateFormatter?.format(Date())!!
        Log.v("IDM", "IMAGE ATTACHMENT PATH 0 : $isAttachment")

        if (isAttachment) {
            Log.v("IDM", "IMAGE ATTACHMENT PATH : " + imageFile!!.absolutePath)
            val attachments = ArrayList<ChatAttachments>()
            val attachment = ChatAttachments()
            attachment.attachment = imageFile!!.absolutePath
            attachments.add(attachment)
            message.alAttachment.addAll(attachments)
        }

        message.user = currentUser

        alChatMessage.add(message)

        adpSocialChat.notifyDataSetChanged()
        rvMessages.scrollToPosition(alChatMessage.size - 1)
    }

    /**
     * Subscribes on the io scheduler and delivers on the main thread. A 200 status replaces the
     * whole list, including local echoes, with the server's "messages" array parsed by Gson; any
     * other status leaves the list unchanged.
     */
    private fun getChatMessages() {

        val apiInterface = APIClient.getClient().create(ApiInterface::class.java)
        apiInterface.getChatMessages("Bearer " + getLibFile()?.token, conversationId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ result ->
                    Log.v("IDM", "CHAT MESSAGES RESPONSE : $result")
                    val status = result.get("status_code")

                    if (status.asInt == 200) {
                        alChatMessage.clear()

                        alChatMessage.addAll(Gson().fromJson(result.get("messages").asJsonArray.toString(),
                                object : TypeToken<ArrayList<ChatMessage>>() {}.type))

                        adpSocialChat.notifyDataSetChanged()
                        rvMessages.scrollToPosition(alChatMessage.size - 1)
                    }

                }, { error ->
                    error.printStackTrace()
                    Log.v("IDM", "CHAT MESSAGES RESPONSE FAILED : " + error.localizedMessage)
                })
    }

    /**
     * Reads the text box at call time, which is why callers clear it only after this call. Every
     * request carries an "attachments[]" part; without an attachment the part has an empty body.
     */
    private fun sendChatMessages() {

        val apiInterface = APIClient.getClient().create(ApiInterface::class.java)
        val token = "Bearer " + getLibFile()?.token

        var attachmentPart: MultipartBody.Part? = null

        try {
            if (isAttachment) {
                val reqBody = RequestBody.create(MediaType.parse("image/*"), imageFile)
                attachmentPart = MultipartBody.Part.createFormData("attachments[]", imageFile?.name, reqBody)
            } else {
                val reqBody = RequestBody.create(MediaType.parse("image/*"), "")
                attachmentPart = MultipartBody.Part.createFormData("attachments[]", imageFile?.name, reqBody)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The !! throws if building the part failed above.
        apiInterface.sendChatMessage(token,
                conversationId, etMessage.text.toString(), attachmentPart!!)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ result ->
                    Log.v("IDM", "SEND MESSAGES RESPONSE : $result")

                    val status = result.get("status_code")
                    // Only success clears the pending image; on failure or a non-200 status,
                    // imageFile and isAttachment keep their values, and the local echo stays in
                    // the list.
                    if (status.asInt == 200) {
                        imageFile = null
                        isAttachment = false
                    }

                }, { error ->
                    error.printStackTrace()
                    Log.v("IDM", "SEND MESSAGES RESPONSE FAILED : " + error.localizedMessage)
                })

    }

    private fun getConversationId() {

        // Shows the loading overlay; both callbacks hide it again.
        rlAnimate.visibility = View.VISIBLE

        val apiInterface = APIClient.getClient().create(ApiInterface::class.java)
        val token = "Bearer " + getLibFile()?.token
        apiInterface.getConversationId(token, loginUser.id, AppConstants.CONVERSATION_SOCIAL_CHAT)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ result ->

                    rlAnimate.visibility = View.GONE

                    Log.v("IDM", "CONVERSATION ID RESPONSE : $result")

                    val responseCode = result.get("status_code")

                    // On 200, the id is stored in memory and in the lib file, so later launches
                    // skip this lookup. Then the socket joins with the new id, and the history is
                    // loaded.
                    if (responseCode.asInt == 200) {
                        conversationId = result.get("conversation_id").asInt
                        getLibFile()?.setSocialChatConversationId(conversationId)
                        onConnect.call()
                        getChatMessages()

                    } else {
                        // A non-200 response must include a "message" string; it is shown in the
                        // alert.
                        showOkAlertMessage(getString(R.string.txt_failed), result.get("message").asString, true)
                    }

                }, { error ->

                    rlAnimate.visibility = View.GONE
                    showOkAlertMessage(getString(R.string.txt_failed), getString(R.string.txt_something_wrong), true)

                    error.printStackTrace()
                    Log.v("IDM", "CONVERSATION ID RESPONSE FAILED : " + error.localizedMessage)
                })

    }

}
