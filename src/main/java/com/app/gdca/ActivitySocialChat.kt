/*
 * Shows one chat conversation: it finds the conversation id, loads the history over REST, receives
 * new messages as socket "message" events, and sends text or cropped-image messages as multipart
 * uploads. alChatMessage is the one list the adapter renders. Loads replace its contents, incoming
 * socket messages append to it, and each sent message is appended locally before the upload
 * starts. callAction and sentText record the last request so getRefreshedToken can replay it.
 * Image attachments go camera or gallery, then onActivityResult, then UCrop, and only the crop
 * result triggers the send. Socket listeners are attached in onCreate and detached in onDestroy.
 */
package com.app.gdca

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.support.v7.app.ActionBar
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.LinearLayout
import android.widget.Toast

import com.app.gdca.adapter.AdapterSocialChat
import com.app.gdca.model.ChatAttachments
import com.app.gdca.model.ChatMessage
import com.app.gdca.model.UserData
import com.app.gdca.model.UserDetails
import com.app.gdca.network.APIClient
import com.app.gdca.network.ApiInterface
import com.github.nkzawa.emitter.Emitter
import com.github.nkzawa.socketio.client.Socket
import com.google.gson.Gson
import com.google.gson.JsonArray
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

import kotlinx.android.synthetic.main.activity_chat_thread.*

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.json.JSONException
import org.json.JSONObject

class ActivitySocialChat : ActivityBase(), TokenCallBack {
    /**
     * Created in initData and handed to the adapter in initUi, so both hold the same instance.
     * Later loads use clear and addAll so that shared reference stays valid.
     */
    private lateinit var alChatMessage: ArrayList<ChatMessage>
    private lateinit var adpSocialChat: AdapterSocialChat
    private lateinit var loginUser: UserData
    /**
     * A copy of loginUser's fields, attached as the sender of messages created locally.
     */
    private lateinit var currentUser: UserData
    /**
     * Zero means the conversation is not known yet, which makes onCreate fetch it before loading
     * messages.
     */
    private var conversationId: Int = 0
    private var imageFilePath: String? = null
    /**
     * Holds the camera temp file or the gallery copy, and is also the UCrop output that gets
     * uploaded. It is set back to null after a successful send.
     */
    private var imageFile: File? = null
    private var outputFileUri: Uri? = null
    /**
     * Request codes that onActivityResult uses to tell the gallery result from the camera result.
     */
    private val GALLERY = 1
    private val CAMERA = 2
    /**
     * Read by both addNewMessageData and sendChatMessages, so it must be set before either runs.
     */
    private var isAttachment = false
    /**
     * Open or closed state of the attachment panel. makeEffect flips it.
     */
    private var menuClosed = true
    private var fileSource: File? = null
    private lateinit var llAttachments: LinearLayout
    var options = UCrop.Options()
    private var mSocket: Socket? = null
    /**
     * Name of the last request started; getRefreshedToken uses it to pick what to retry.
     */
    private var callAction = ""
    /**
     * Text of the last send, kept because the input box is cleared right after sending.
     */
    private var sentText = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_thread)
        // Registers this activity for the getRefreshedToken callback.
        setTokenCallBack(this)
        initData()

        // The socket comes from the application object, so it outlives this activity; the
        // listeners added here are removed in onDestroy.
        mSocket = (application as ChatApplication).socket
        mSocket?.connect()
        mSocket?.on(Socket.EVENT_CONNECT, onConnect)
        mSocket?.on(Socket.EVENT_DISCONNECT, onDisconnect)
        mSocket?.on(Socket.EVENT_CONNECT_ERROR, onConnectError)
        mSocket?.on(Socket.EVENT_CONNECT_TIMEOUT, onConnectError)
        mSocket?.on("message", onNewMessage)

        // Must run before loading, because the load callbacks use adpSocialChat and rlAnimate,
        // which are set up here.
        initUi()
        // The id read in initData may still be zero. In that case getConversationId fetches it,
        // joins the room and then loads the messages itself.
        if (conversationId == 0) {
            getConversationId()
        } else {
            getChatMessages()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaching every listener keeps the shared socket from calling into this activity after
        // it is destroyed.
        mSocket?.disconnect()
        mSocket?.off(Socket.EVENT_CONNECT, onConnect)
        mSocket?.off(Socket.EVENT_DISCONNECT, onDisconnect)
        mSocket?.off(Socket.EVENT_CONNECT_ERROR, onConnectError)
        mSocket?.off(Socket.EVENT_CONNECT_TIMEOUT, onConnectError)
        mSocket?.off("message", onNewMessage)
    }

    /**
     * Replays whichever request last set callAction, now with the refreshed token. Any value other
     * than the two names, including the initial empty string, resends the last sent text, since the
     * field was cleared after the send.
     */
    override fun getRefreshedToken(result: String) {
        getLibFile()?.setToken(result)
        if (callAction.equals("GetConversationId", true)) {
            getConversationId()
        } else if (callAction.equals("GetChatMessages", true)) {
            getChatMessages()
        } else {
            sendChatMessages(sentText)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Plays the slide-out animation for the back transition.
        overridePendingTransition(R.anim.slide_in_from_left_to_right, R.anim.slide_out_from_left_to_right)
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are ignored, so any partly set up imageFile stays unsent.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == GALLERY) {
                val contentURI = data?.data
                val projection = arrayOf(MediaStore.Images.Media.DATA)
                val cursor = contentResolver?.query(contentURI, projection, null, null, null)
                try {
                    cursor?.moveToFirst()
                    val columnIndex = cursor?.getColumnIndex(projection[0])
                    val picturePath = cursor?.getString(columnIndex!!)
                    // Gallery picks arrive as content URIs; the MediaStore DATA column gives the file
                    // path, which is copied into externalCacheDir under the same name to become the
                    // crop destination. A row without a path ends in the catch.
                    fileSource = File(picturePath!!)
                    imageFile = File(externalCacheDir, fileSource?.name)
                    Log.v("IDM", "IMAGE 5 " + contentURI + " , " + Uri.fromFile(imageFile))
                    copyImage(fileSource!!, imageFile!!)

                    // Crops from the original content URI and writes the result over the cached
                    // copy, which later becomes the upload.
                    UCrop.of(contentURI!!, Uri.fromFile(imageFile)).withOptions(options).start(this)
                } catch (e: Throwable) {
                    Toast.makeText(this, "Cannot upload Image", Toast.LENGTH_SHORT).show()
                    e.printStackTrace()
                }
                cursor?.close()
            } else if (requestCode == CAMERA) {
                // The camera app wrote the photo into imageFile through the FileProvider URI, so
                // the crop reads and writes that same file.
                UCrop.of(Uri.fromFile(imageFile), Uri.fromFile(imageFile)).withOptions(options).start(this)
            } else if (requestCode == UCrop.REQUEST_CROP) {
                // A finished crop is sent at once. Any text in the input box goes along as the
                // caption, and the box is cleared only after both calls have read it.
                isAttachment = true
                addNewMessageData()
                sendChatMessages()
                etMessage.setText("")
            }
        }
    }

    @Throws(IOException::class)
    private fun copyImage(src: File, dest: File) {
        val `in` = FileInputStream(src)
        val out = FileOutputStream(dest)

        val buf = ByteArray(1024)
        var len = `in`.read(buf)
        while (len > 0) {
            out.write(buf, 0, len)
            len = `in`.read(buf)
        }
        Log.d("IDM", "File Copied !!! ")
        `in`.close()
        out.close()
    }

    override fun initData() {
        super.initData()
        // The list must exist before initUi passes it to the adapter.
        alChatMessage = arrayListOf()

        currentUser = UserData()
        loginUser = getLibFile()?.getCurrentUser(applicationContext)!!

        // The conversation id cached by getConversationId; zero sends onCreate down the fetch
        // path.
        conversationId = getLibFile()?.socialChatConversationId!!
        setCurrentUserData()

        // Crop settings shared by the gallery and camera paths: full quality, colors that match
        // the app, and a free-form crop frame.
        options.setCompressionQuality(100)
        options.setStatusBarColor(resources.getColor(R.color.colorPrimary))
        options.setToolbarColor(resources.getColor(R.color.colorPrimary))
        options.setFreeStyleCropEnabled(true)
    }

    /**
     * Copies the login user's fields into a UserData with a nested UserDetails. Messages created
     * locally then carry sender data the adapter can display, including name and picture.
     */
    private fun setCurrentUserData() {
        currentUser.id = loginUser.id
        currentUser.email = loginUser.email
        currentUser.status = loginUser.status
        currentUser.systemRole = loginUser.systemRole
        currentUser.parentUserId = loginUser.parentUserId
        currentUser.otpVerifyId = loginUser.otpVerifyId
        val currentUserDetail = UserDetails()
        currentUserDetail.userId = loginUser.id
        currentUserDetail.name = loginUser.name
        currentUserDetail.company = loginUser.company
        currentUserDetail.address = loginUser.address
        currentUserDetail.phone = loginUser.phone
        currentUserDetail.description = loginUser.description
        currentUserDetail.profilePicture = loginUser.profilePicture
        currentUserDetail.businessCardPic = loginUser.businessCardPic
        currentUser.userDetail = currentUserDetail
    }

    private fun initUi() {
        toolbar.navigationIcon = ContextCompat.getDrawable(applicationContext, R.mipmap.icon_header_back)
        setSupportActionBar(toolbar)
        supportActionBar?.title = ""
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP or ActionBar.DISPLAY_SHOW_HOME)

        tvTitle.typeface = getAppData()?.fontRegular
        tvTitle.text = getString(R.string.txt_social_chat)

        // The adapter gets the same list object that the load, send and socket paths change.
        rvMessages.setHasFixedSize(true)
        val mLayoutManager = LinearLayoutManager(this)
        rvMessages.layoutManager = mLayoutManager
        adpSocialChat = AdapterSocialChat(applicationContext, alChatMessage, this)
        adpSocialChat.setHasStableIds(true)
        rvMessages.adapter = adpSocialChat

        llAttachments = findViewById(R.id.llAttachments)
        tvCamera.typeface = getAppData()?.fontRegular
        tvGallery.typeface = getAppData()?.fontRegular

        llCamera.setOnClickListener { takePhotoFromCamera() }
        llGallery.setOnClickListener { choosePhotoFromGallery() }
        // Toggles the attachment panel with a circular reveal centred on the panel's right and
        // bottom edges.
        ivAttachment.setOnClickListener {
            var cx = llAttachments.right
            val cy = llAttachments.getBottom()
            makeEffect(llAttachments, cx, cy)
        }
        ivSend.setOnClickListener {
            val text = etMessage.text.toString()
            // Input that is empty or only whitespace is ignored. A typed message always goes out
            // without an attachment, even if an image file was prepared earlier.
            if (text.trim().toString() != "") {
                isAttachment = false
                addNewMessageData()
                sendChatMessages()
                // Cleared only after addNewMessageData and the default argument of
                // sendChatMessages have both read the text.
                etMessage.setText("")
            }
        }
    }

    private fun choosePhotoFromGallery() {
        // The picked image comes back in onActivityResult under GALLERY.
        val galleryIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        galleryIntent.type = "image/*"
        startActivityForResult(galleryIntent, GALLERY)
        // Closes the panel through the same toggle while the picker opens.
        var cx = llAttachments.right
        val cy = llAttachments.bottom
        makeEffect(llAttachments, cx, cy)
    }

    private fun takePhotoFromCamera() {
        val callCameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Nothing is launched when no app can handle the capture intent, but the panel is still
        // toggled below.
        if (callCameraIntent.resolveActivity(packageManager) != null) {
            try {
                imageFile = createImageFile()
            } catch (ex: IOException) {
                ex.printStackTrace()
            }

            // If createImageFile threw, imageFile keeps its previous value. The camera is launched
            // only when imageFile is non-null.
            if (imageFile != null) {
                // FileProvider resolves this authority against a provider declared with the same
                // name. The camera app writes into the resulting content URI.
                val authorities = packageName + ".provider"
                outputFileUri = FileProvider.getUriForFile(this, authorities, imageFile!!)
                callCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri)
                startActivityForResult(callCameraIntent, CAMERA)
            }
        }
        var cx = llAttachments.right
        val cy = llAttachments.getBottom()
        makeEffect(llAttachments, cx, cy)
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        // The name is IMG_ plus a yyyyMMdd_HHmmss timestamp and an underscore. createTempFile adds
        // a unique suffix before .jpg, in the app's own pictures directory.
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val imageFileName = "IMG_${timestamp}_"
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val image = File.createTempFile(imageFileName, ".jpg", storageDir)
        imageFilePath = image.absolutePath
        return image
    }

    /**
     * Opens or closes the panel depending on menuClosed. Opening grows the circle from radius 0 to
     * the larger side of the view. Closing shrinks it, and only after the animation ends does it
     * hide the view and set menuClosed back to true.
     */
    private fun makeEffect(myView: LinearLayout, x: Int, y: Int) {
        val finalRadius = Math.max(myView.width, myView.height)
        // Before Lollipop the circular reveal comes from the support animation library, using an
        // 800 ms accelerate-decelerate animator and its reverse() for closing.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            ViewAnimationUtils.createCircularReveal(myView, x, y, 0f, finalRadius.toFloat())
            val animator: SupportAnimator?
            animator = ViewAnimationUtils.createCircularReveal(myView, x, y, 0f, finalRadius.toFloat())
            animator!!.setInterpolator(AccelerateDecelerateInterpolator())
            animator.setDuration(800)
            val mAnimatorReverse = animator.reverse()
            // The view is made visible before the reveal starts, otherwise the growing circle
            // would not be drawn.
            if (menuClosed) {
                myView.visibility = View.VISIBLE
                animator.start()
                menuClosed = false
            } else {
                mAnimatorReverse.addListener(object : SupportAnimator.AnimatorListener {
                    override fun onAnimationStart() {

                    }

                    // menuClosed changes only when the closing animation ends, so a second tap
                    // while it runs still sees the panel as open.
                    override fun onAnimationEnd() {
                        myView.visibility = View.INVISIBLE
                        menuClosed = true
                    }

                    override fun onAnimationCancel() {

                    }

                    override fun onAnimationRepeat() {

                    }
                })
                mAnimatorReverse.start()
            }
        } else {
            // From Lollipop on, the platform animator is used with its default duration. Closing
            // swaps the start and end radii.
            val anim: Animator
            if (menuClosed) {
                anim = android.view.ViewAnimationUtils.createCircularReveal(myView, x, y, 0f, finalRadius.toFloat())
                myView.visibility = View.VISIBLE
                anim.start()
                menuClosed = false
            } else {
                anim = android.view.ViewAnimationUtils.createCircularReveal(myView, x, y, finalRadius.toFloat(), 0f)
                anim.addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator?) {
                        super.onAnimationEnd(animation)
                        myView.visibility = View.INVISIBLE
                        menuClosed = true
                    }
                })
                anim.start()
            }
        }
    }

    /**
     * Builds a message from the input box and currentUser, unread, timestamped with dateFormatter.
     * It appends the message so it shows before the server replies; no id is set on it.
     */
    private fun addNewMessageData() {
        val newChat = ChatMessage()
        newChat.conversationId = conversationId
        newChat.userId = currentUser.id
        newChat.text = etMessage.text.toString()
        newChat.read = 0
        newChat.createdAt = dateFormatter?.format(Date())!!

        Log.v("IDM", "IMAGE ATTACHMENT PATH 0 : " + isAttachment)
        // The attachment holds the local absolute path of the cropped file, not a server URL.
        if (isAttachment) {
            Log.v("IDM", "IMAGE ATTACHMENT PATH : " + imageFile!!.absolutePath)
            val attachList = arrayListOf<ChatAttachments>()
            val newAttach = ChatAttachments()
            newAttach.attachment = imageFile!!.absolutePath
            attachList.add(newAttach)
            newChat.alAttachment.addAll(attachList)
        }
        newChat.user = currentUser
        alChatMessage.add(newChat)
        adpSocialChat.notifyDataSetChanged()
        // Scrolls to the message just added; with three messages that is index 2.
        rvMessages.scrollToPosition(alChatMessage.size - 1)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The toolbar up arrow takes the same path as back, so the slide animation runs too.
        if (item?.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private val onNewMessage = Emitter.Listener {
        // Socket callbacks run off the main thread, and the list and adapter may only be changed
        // on the UI thread.
        runOnUiThread(Runnable {
            try {
                // A payload missing any required key throws a JSONException, which is logged, and
                // the message is dropped.
                val data = it[0] as JSONObject
                Log.v("IDM", "NEW MESSAGE SOCIAL : $data")
                var newMessage = ChatMessage()
                newMessage.id = data.getInt("message_id")
                newMessage.conversationId = data.getInt("conversation_id")
                newMessage.userId = data.getInt("sender")
                // Of the sender, only the name is taken from the payload.
                newMessage.user.userDetail.name = data.getString("sender_name")
                newMessage.text = data.getString("msg")
                newMessage.read = 0
                newMessage.createdAt = data.getString("time")
                newMessage.notificationType = data.getString("notificationType")
                // Only the first entry of a non-empty attachments array is kept.
                if (data.has("attachments") && data.getJSONArray("attachments").length() > 0) {
                    val attachData = data.getJSONArray("attachments")
                    val newAttachData = ChatAttachments()
                    newAttachData.id = (attachData.get(0) as JSONObject).getInt("id")
                    newAttachData.attachment = (attachData.get(0) as JSONObject).getString("attachment")
                    newAttachData.createdAt = (attachData.get(0) as JSONObject).getString("created_at")
                    newMessage.alAttachment.add(newAttachData)
                }
                // Stores the newest message id seen, as getChatMessages and sendChatMessages also
                // do.
                getLibFile()?.setSocialChatLastId(newMessage.id)
                alChatMessage.add(newMessage)
                adpSocialChat.notifyDataSetChanged()
                rvMessages.scrollToPosition(alChatMessage.size - 1)
            } catch (e: JSONException) {
                Log.e("IDM", "NEW MESSAGE EXCEPTION : " + e.message)
            }
        })
    }

    /**
     * Joins the socket room for this user and conversation with group and conversation_type 0.
     * getConversationId also calls it directly, because a connect that happened while
     * conversationId was still zero would have joined the wrong room.
     */
    private val onConnect = Emitter.Listener {
        runOnUiThread(Runnable {
            try {
                val data = JSONObject()
                data.put("sender", loginUser.id)
                data.put("conversation", conversationId)
                data.put("group", 0)
                data.put("conversation_type", 0)
                Log.v("IDM", "SOCIAL JOIN DATA : " + data.toString())
                mSocket?.emit("join", data)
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
    private val onConnectError = Emitter.Listener {
        runOnUiThread(Runnable {
            // The first event argument holds the error detail.
            Log.e("IDM", "SOCKET CONNECTION : Error connecting : " + it[0].toString())
        })
    }

    /**
     * Loads the messages of the current conversation
     */
    private fun getChatMessages() {
        val apiService = APIClient.getClient().create(ApiInterface::class.java)
        // Set before the request, so a token refresh replays the load.
        callAction = "GetChatMessages"
        apiService.getChatMessages("Bearer " + getLibFile()?.token, conversationId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    Log.v("IDM", "CHAT MESSAGES RESPONSE : " + it.toString())
                    // Responses other than 200, or without a messages array, leave the list
                    // unchanged.
                    if (it.get("status_code").asInt == 200) {
                        if (it.get("messages") != null && it.get("messages") is JsonArray) {
                            // Replaces the list contents in place. Gson maps the messages array to
                            // ChatMessage objects through the TypeToken for
                            // ArrayList<ChatMessage>.
                            alChatMessage.clear()
                            alChatMessage.addAll(Gson().fromJson(it.get("messages").asJsonArray.toString(),
                                    object : TypeToken<java.util.ArrayList<ChatMessage>>() {}.type))
                            adpSocialChat.notifyDataSetChanged()
                            // The id of the last message in the loaded list is stored as the
                            // latest id.
                            getLibFile()?.setSocialChatLastId(alChatMessage[alChatMessage.size - 1].id)
                            rvMessages.scrollToPosition(alChatMessage.size - 1)
                        }
                    }
                }, {
                    it.printStackTrace()
                    Log.v("IDM", "CHAT MESSAGES RESPONSE FAILED : " + it.localizedMessage)
                })
    }

    /**
     * Sends the typed message, with the cropped image when it is an attachment
     */
    private fun sendChatMessages(text: String = etMessage.text.toString()) {
        val apiService = APIClient.getClient().create(ApiInterface::class.java)
        callAction = "SendChatMessages"
        sentText = text
        val token = "Bearer " + getLibFile()?.token
        var imageFileMultiPart: MultipartBody.Part? = null
        try {
            if (isAttachment) {
                val fileRequest = RequestBody.create(MediaType.parse("image/*"), imageFile)
                imageFileMultiPart = MultipartBody.Part.createFormData("attachments[]", imageFile?.name, fileRequest)
            } else {
                val fileRequest = RequestBody.create(MediaType.parse("image/*"), "")
                imageFileMultiPart = MultipartBody.Part.createFormData("attachments[]", imageFile?.name, fileRequest)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        apiService.sendChatMessage(token, conversationId, text, imageFileMultiPart!!)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    Log.v("IDM", "SEND MESSAGES RESPONSE : " + it.toString())
                    // Only a 200 response clears the attachment state and stores the new
                    // message_id. On a failure the locally added message stays in the list.
                    if (it.get("status_code").asInt == 200) {
                        imageFile = null
                        isAttachment = false
                        getLibFile()?.setSocialChatLastId(it.get("message_id").asInt)
                    }
                }, {
                    it.printStackTrace()
                    Log.v("IDM", "SEND MESSAGES RESPONSE FAILED : " + it.localizedMessage)
                })
    }

    /**
     * Fetches the social chat conversation id of the logged-in user
     */
    private fun getConversationId() {
        // The rlAnimate loading overlay stays visible until either callback hides it.
        rlAnimate.visibility = View.VISIBLE
        callAction = "GetConversationId"
        val apiService = APIClient.getClient().create(ApiInterface::class.java)
        val token = "Bearer " + getLibFile()?.token
        // Asks for this user's conversation of type AppConstants.CONVERSATION_SOCIAL_CHAT.
        apiService.getConversationId(token, loginUser.id, AppConstants.CONVERSATION_SOCIAL_CHAT)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    rlAnimate.visibility = View.GONE
                    Log.v("IDM", "CONVERSATION ID RESPONSE : " + it.toString())
                    if (it.get("status_code").asInt == 200) {
                        conversationId = it.get("conversation_id").asInt
                        // Caching the id lets the next onCreate skip this request and load
                        // messages directly.
                        getLibFile()?.setSocialChatConversationId(conversationId)
                        // Join first so live messages reach this room, then load the history.
                        onConnect.call()
                        getChatMessages()
                    } else {
                        // A non-200 status shows the server's message in an alert. A transport
                        // failure shows the generic error text instead.
                        showOkAlertMessage(getString(R.string.txt_failed), it.get("message").asString, true)
                    }
                }, {
                    rlAnimate.visibility = View.GONE
                    showOkAlertMessage(getString(R.string.txt_failed), getString(R.string.txt_something_wrong), true)
                    it.printStackTrace()
                    Log.v("IDM", "CONVERSATION ID RESPONSE FAILED : " + it.localizedMessage)
                })
    }
}
