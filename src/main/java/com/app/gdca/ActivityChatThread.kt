/*
 * Runs one chat conversation screen. It loads the thread's history over REST, receives new
 * messages live through a socket.io connection, and sends text with at most one image per message
 * as a multipart request. Gallery and camera images pass through UCrop before onActivityResult
 * appends a local copy of the message and posts it; shared streams are sent directly. The
 * imageFile and isAttachment fields carry the chosen image from picking to sending and are cleared
 * once a send returns status 200. Each REST call records itself in callAction and calls
 * refreshToken() on HTTP 401, and getRefreshedToken reruns the recorded call with the stored text.
 */
package com.app.gdca

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.support.v7.app.ActionBar
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.LinearLayout
import android.widget.Toast

import com.app.gdca.model.ChatAttachments
import com.app.gdca.model.ChatMessage
import com.app.gdca.model.ChatUser
import com.app.gdca.model.UserData
import com.app.gdca.model.UserDetails
import com.app.gdca.adapter.AdapterChatMessage
import com.app.gdca.network.APIClient
import com.app.gdca.network.ApiInterface
import com.github.nkzawa.emitter.Emitter
import com.github.nkzawa.socketio.client.Socket
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.yalantis.ucrop.UCrop

import io.codetail.animation.SupportAnimator
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.max

import kotlinx.android.synthetic.main.activity_chat_thread.*

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.json.JSONException
import org.json.JSONObject

import retrofit2.HttpException

/**
 * Registers itself as the TokenCallBack in onCreate, so a refreshed token arrives in
 * getRefreshedToken. The lateinit fields are filled by initData and initUi, which onCreate runs
 * before any request starts.
 */
class ActivityChatThread : ActivityBase(),TokenCallBack {
    /**
     * Taken from chatUser in initData and used in the join payload, the history request, every
     * send and every locally built message.
     */
    private var conversationId = 0
    private lateinit var loginUser : UserData
    private lateinit var currentUser : UserData
    private lateinit var chatUser : ChatUser
    /**
     * The adapter is built on this same list instance, so the list is only changed in place (add,
     * clear, addAll) and never reassigned. Each change is followed by notifyDataSetChanged.
     */
    private lateinit var alChatMessage:ArrayList<ChatMessage>
    private lateinit var adpChatMsg: AdapterChatMessage
    private lateinit var llAttachments: LinearLayout
    /**
     * Request codes for the picker and camera intents. onActivityResult tells them apart from
     * UCrop.REQUEST_CROP, so they must stay different from it.
     */
    private val GALLERY = 1
    private val CAMERA = 2
    private var imageCover: Bitmap? = null
    /**
     * Image for the next send: a cache copy of a gallery pick, the camera's temp file or a shared
     * stream copy, overwritten in place by UCrop. It is reset to null once a send returns status
     * 200.
     */
    private var imageFile : File?=null
    private var imageFilePath :String?=null
    private var outputFileUri : Uri?=null
    /**
     * True only while the next send carries imageFile. It is read with !!, so it must stay
     * non-null.
     */
    private var isAttachment :Boolean ?=false
    private var fileSource: File?=null
    /**
     * Panel state for makeEffect: set false as soon as an open starts, but set true only when the
     * closing animation ends.
     */
    private var menuClosed : Boolean = true
    /**
     * Names the last REST call so getRefreshedToken can rerun it after a 401.
     */
    private var callAction : String = ""
    /**
     * Text of the last send, kept because the input field is already cleared by the time a replay
     * happens.
     */
    private var sentText : String = ""
    private var mSocket: Socket ?= null

    /**
     * Crop settings shared by every UCrop start; filled in initData.
     */
    var options: UCrop.Options = UCrop.Options()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_thread)
        setTokenCallBack(this)
        // initData must run before connecting, because onConnect reads loginUser and
        // conversationId for the join payload.
        initData()

        mSocket = (application as ChatApplication).socket
        mSocket?.connect()
        mSocket?.on(Socket.EVENT_CONNECT,onConnect)
        mSocket?.on(Socket.EVENT_DISCONNECT,onDisconnect)
        mSocket?.on(Socket.EVENT_CONNECT_ERROR,onConnectError)
        mSocket?.on(Socket.EVENT_CONNECT_TIMEOUT,onConnectError)
        // A listener called from the socket's own thread posts its work to the UI thread, so it
        // runs after onCreate returns, once initUi has created the adapter and views it updates.
        mSocket?.on("message",onNewMessage)
        initUi()
        // History load; its success handler also sends any shared content after the list has been
        // filled.
        getChatMessages()

        // Opening a thread dismisses every notification this app has posted.
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancelAll()
    }

    /**
     * Replays whichever request last set callAction; any other value than "GetChatMessage" resends
     * the last sent text (the field was cleared after the send) and the current attachment state.
     */
    override fun getRefreshedToken(result: String) {
        getLibFile()?.setToken(result)
        if(callAction.equals("GetChatMessage",ignoreCase = true)) getChatMessages() else sendChatMessages(sentText)
    }

    /**
     * On each EVENT_CONNECT it receives, joins the conversation by emitting join with the user id,
     * the conversation id and zero for both group and conversation_type.
     */
    private val onConnect = Emitter.Listener {
        runOnUiThread {
            try {
                val obj = JSONObject()
                obj.put("sender",loginUser.getId())
                obj.put("conversation",conversationId)
                obj.put("group",0)
                obj.put("conversation_type",0)
                Log.v("IDM","SOCKET CONNECTION : connected : " +obj.toString())
                mSocket?.emit("join",obj)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private val onDisconnect = Emitter.Listener { args ->
        runOnUiThread {
            Log.v("IDM","SOCKET CONNECTION : diconnected : " +args[0].toString())
        }
    }

    private val onConnectError = Emitter.Listener{ args ->
        runOnUiThread {
            Log.v("IDM","SOCKET CONNECTION : Error connecting : " +args[0].toString())
        }
    }

    /**
     * Turns each socket message payload into a ChatMessage appended at the end of the list. Only
     * the first element of attachments is used, and no user is set, unlike locally built messages.
     * A missing key throws JSONException, which is logged and the message dropped. For example, a
     * payload with message_id, conversation_id, sender, msg and time but no attachments yields a
     * message with an empty attachment list.
     */
    private val onNewMessage = Emitter.Listener {arg->
        runOnUiThread(Runnable {
            val json = arg[0] as JSONObject
            try {
                Log.v("IDM","NEW MESSAGE CHAT : " +json)
                val message = ChatMessage()
                message.setId(json.getInt("message_id"))
                message.setConversationId(json.getInt("conversation_id"))
                message.setUserId(json.getInt("sender"))
                message.setText(json.getString("msg"))
                message.setRead(0)
                message.setCreatedAt(json.getString("time"))
                if(json.has("attachments") && json.getJSONArray("attachments").length()>0){
                    val jsonArray = json.getJSONArray("attachments")
                    val attachments = ChatAttachments()
                    attachments.setId((jsonArray.get(0) as JSONObject).getInt("id"))
                    attachments.setAttachment((jsonArray.get(0) as JSONObject).getString("attachment"))
                    attachments.setCreatedAt((jsonArray.get(0) as JSONObject).getString("created_at"))
                    message.getAlAttachment().add(attachments)
                }

                alChatMessage.add(message)
                adpChatMsg.notifyDataSetChanged()
                rvMessages.scrollToPosition(alChatMessage.size - 1)
            } catch (e: JSONException) {
                Log.e("IDM","NEW MESSAGE EXCEPTION : " +e.message)
                return@Runnable
            }
        })
    }

    /**
     * Undoes onCreate. The conversation id set in initData goes back to -1, the socket
     * disconnects, and each listener is removed using the same instance it was registered with.
     */
    override fun onDestroy() {
        super.onDestroy()
        getAppData()?.setCurrConversationId(-1)
        mSocket?.disconnect()
        mSocket?.off(Socket.EVENT_CONNECT,onConnect)
        mSocket?.off(Socket.EVENT_DISCONNECT,onDisconnect)
        mSocket?.off(Socket.EVENT_CONNECT_ERROR,onConnectError)
        mSocket?.off(Socket.EVENT_CONNECT_TIMEOUT,onConnectError)
        mSocket?.off("message",onNewMessage)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Slide transition for leaving the thread; the toolbar's home arrow also ends here through
        // onOptionsItemSelected.
        overridePendingTransition(R.anim.slide_in_from_left_to_right, R.anim.slide_out_from_left_to_right)
        finish()
    }

    /**
     * Drives the image flow: a gallery pick or camera photo is handed to UCrop, and a finished
     * crop is appended and sent. Any result other than RESULT_OK, including a cancelled crop,
     * changes nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == GALLERY){
                val uri = data?.data
                val filePathColumn = arrayOf(MediaStore.Images.Media.DATA)
                val cursor = contentResolver?.query(uri, filePathColumn, null, null, null)
                try {
                    cursor?.moveToFirst()
                    val columnIndex = cursor?.getColumnIndex(filePathColumn[0])
                    // The picked image is resolved to a file path through the MediaStore DATA column;
                    // the cursor is read from its first row only. A row without a path ends in the
                    // catch.
                    val picFilePath = cursor?.getString(columnIndex!!)
                    // The picked file is copied into the external cache, and the crop reads from
                    // the picked uri but writes to that copy, so the original image is left
                    // untouched.
                    fileSource = File(picFilePath)
                    imageFile = File(externalCacheDir,fileSource?.name )
                    Log.v("IDM", "IMAGE 5 " + uri + " , "  + Uri.fromFile(imageFile))
                    copyImage(fileSource!!, imageFile!!)

                    UCrop.of(uri!!,Uri.fromFile(imageFile )).withOptions(options).start(this)
                } catch (e: Throwable) {
                    Toast.makeText(this, "Cannot upload Image", Toast.LENGTH_SHORT).show()
                    e.printStackTrace()
                }

                // Placed after the try, so it runs both when the crop starts and when the pick
                // fails.
                cursor?.close()
            }
            else if(requestCode == CAMERA) {
                // Source and destination are the same camera temp file, so the crop overwrites the
                // photo in place.
                UCrop.of(Uri.fromFile(imageFile),Uri.fromFile(imageFile) ).withOptions(options).start(this)
            }
            else if(requestCode == UCrop.REQUEST_CROP) {
                // Result of the UCrop activity
                isAttachment = true
                // addNewMessageData and sendChatMessages both read the text field, so any typed
                // text goes with the image; the field is cleared only after both have read it.
                addNewMessageData()
                sendChatMessages()
                etMessage.setText("")
            }
        }
    }

    @Throws(IOException::class)
    private fun copyImage(src: File, dst: File) {
        val inStream = FileInputStream(src)
        val outStream = FileOutputStream(dst)
        val buf = ByteArray(1024)
        var len: Int
        while (inStream.read(buf).let { len = it; it > 0 }) {
            outStream.write(buf, 0, len)
        }
        Log.d("IDM", "File Copied !!! ")
        inStream.close()
        outStream.close()
    }

    override fun initData() {
        super.initData()
        currentUser = UserData()
        alChatMessage = ArrayList<ChatMessage>()
        // Throws if no current user is stored, since the result is asserted with !!.
        loginUser = getLibFile()?.getCurrentUser(applicationContext)!!
        // The starting intent must carry a ChatUser under this key; it supplies the conversation
        // id and the title.
        chatUser = intent.getSerializableExtra("SELECTED_CHAT_USER" ) as ChatUser
        conversationId = chatUser.getConversationId()
        // Records the open conversation in app data; onDestroy sets it back to -1.
        getAppData()?.setCurrConversationId(conversationId)

        setCurrentUserData()
        // Highest quality for the cropped output, toolbar and status bar in the primary colour,
        // and free-style cropping so the aspect ratio is not fixed.
        options.setCompressionQuality(100)
        options.setStatusBarColor(resources.getColor(R.color.colorPrimary))
        options.setToolbarColor(resources.getColor(R.color.colorPrimary))
        options.setFreeStyleCropEnabled(true)

    }

    /**
     * Builds currentUser from loginUser's fields plus a nested UserDetails. addNewMessageData
     * attaches it to each message created here.
     */
    private fun setCurrentUserData() {
        currentUser.setId(loginUser.getId())
        currentUser.setEmail(loginUser.getEmail())
        currentUser.setStatus(loginUser.getStatus())
        currentUser.setSystemRole(loginUser.getSystemRole())
        currentUser.setParentUserId(loginUser.getParentUserId())
        currentUser.setOtpVerifyId(loginUser.getOtpVerifyId())

        val userDetails = UserDetails()
        userDetails.setUserId(loginUser.getId())
        userDetails.setName(loginUser.getName())
        userDetails.setCompany(loginUser.getCompany())
        userDetails.setAddress(loginUser.getAddress())
        userDetails.setPhone(loginUser.getPhone())
        userDetails.setDescription(loginUser.getDescription())
        userDetails.setProfilePicture(loginUser.getProfilePicture())
        userDetails.setBusinessCardPic(loginUser.getBusinessCardPic())

        currentUser.setUserDetail(userDetails)
    }

    private fun initUi() {
        toolbar.setNavigationIcon(ContextCompat.getDrawable(applicationContext, R.mipmap.icon_header_back))
        setSupportActionBar(toolbar)
        supportActionBar?.title = ""
        supportActionBar?.displayOptions = ActionBar.DISPLAY_HOME_AS_UP or ActionBar.DISPLAY_SHOW_HOME

        tvTitle.typeface = getAppData()?.getFontRegular()
        tvTitle.text = chatUser.getName()

        rvMessages.setHasFixedSize(true)
        val layoutManager = LinearLayoutManager(this)
        rvMessages.layoutManager = layoutManager
        val itemAnimator = rvMessages.itemAnimator
        // Change animations are off and their duration is zero, so each notifyDataSetChanged
        // redraws rows without a fade.
        if (itemAnimator is DefaultItemAnimator) {
            itemAnimator.supportsChangeAnimations = false
        }
        rvMessages.itemAnimator?.changeDuration = 0

        adpChatMsg = AdapterChatMessage(applicationContext, this, alChatMessage)
        // With stable ids, rows are matched by the adapter's item ids across notifyDataSetChanged.
        adpChatMsg.setHasStableIds(true)
        rvMessages.adapter = adpChatMsg

        llAttachments = findViewById(R.id.llAttachments) as LinearLayout
        tvCamera.typeface = getAppData()?.getFontRegular()
        tvGallery.typeface = getAppData()?.getFontRegular()

        llCamera.setOnClickListener { takePhotoFromCamera()  }
        llGallery.setOnClickListener { choosePhotoFromGallery() }

        // Toggles the attachment panel, using the panel's right and bottom values as the reveal
        // centre.
        ivAttachment.setOnClickListener { makeEffect(llAttachments,llAttachments.right,llAttachments.bottom) }

        ivSend.setOnClickListener {
            // Whitespace-only input is ignored, but the untrimmed text is what gets sent.
            if(etMessage.text.toString().trim() != ""){
                isAttachment = false
                addNewMessageData()
                sendChatMessages()
                etMessage.setText("")
            }
        }
    }

    private fun choosePhotoFromGallery() {
        val galleryIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        galleryIntent.type = "image/*"
        startActivityForResult(galleryIntent, GALLERY)
        // Toggles the panel again, closing it once the choice is made.
        makeEffect(llAttachments,llAttachments.right,llAttachments.bottom)
    }

    private fun takePhotoFromCamera() {
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Ensure that there's a camera activity to handle the intent
        if (cameraIntent.resolveActivity(packageManager) != null) {
            // Create the File where the photo should go
            try {
                imageFile = createImageFile()
            } catch (ex: IOException) { ex.printStackTrace() }
            // Continue only if there is a file to write the photo to
            if (imageFile != null) {
                // The authority must match a FileProvider declared for the app. The camera writes
                // the photo to this uri, and the CAMERA result then crops imageFile.
                outputFileUri = FileProvider.getUriForFile(this, packageName + ".provider", imageFile!!)
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri)
                startActivityForResult(cameraIntent, CAMERA)
            }
        }
        // Runs whether or not a camera app was found, so the panel toggles either way.
        makeEffect(llAttachments,llAttachments.right,llAttachments.bottom)
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        // createTempFile adds a unique number and .jpg after this prefix, in the app's external
        // Pictures directory.
        val imageFileName = "IMG_" + timeStamp + "_"
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val image = File.createTempFile(imageFileName, ".jpg", storageDir)

        imageFilePath = image.absolutePath
        return image
    }

    /**
     * Toggles the panel with a circular reveal centred at (cx, cy), using the codetail backport
     * below API 21 and the platform API from 21 on. Opening makes the view visible and grows the
     * circle from 0 to finalRadius. Closing shrinks it back and hides the view only when the
     * animation ends.
     */
    private fun makeEffect(view: LinearLayout,cx:Int,cy: Int) {

        // The larger side is the radius; for example, a 600 by 200 panel reveals up to radius 600.
        val finalRadius = max(view.width, view.height)
        if (Build.VERSION.SDK_INT < 21) {
            val anim = io.codetail.animation.ViewAnimationUtils.createCircularReveal(view, cx, cy, 0f, finalRadius.toFloat())

            val animator = io.codetail.animation.ViewAnimationUtils.createCircularReveal(view, cx, cy, 0f, finalRadius.toFloat())
            animator.setInterpolator(AccelerateDecelerateInterpolator())
            animator.setDuration(800)
            // reverse() gives the closing animation for the same circle.
            val anim2 = animator.reverse()

            // Until a close finishes, menuClosed stays false, so a tap in that window starts
            // another close rather than an open.
            if (menuClosed) {
                view.visibility = View.VISIBLE
                animator.start()
                menuClosed = false
            }
            else {
                anim2.addListener(object : SupportAnimator.AnimatorListener{
                    override fun onAnimationStart() {}

                    override fun onAnimationEnd() { view.visibility = View.INVISIBLE
                        menuClosed = true
                    }

                    override fun onAnimationCancel() {}
                    override fun onAnimationRepeat() {}

                })
                anim2.start()
            }
        } else {
            var anim2:Animator? = null
            if (menuClosed) {
                anim2 = android.view.ViewAnimationUtils.createCircularReveal(view, cx, cy, 0f, finalRadius.toFloat())
                view.visibility = View.VISIBLE
                anim2?.start()
                menuClosed = false
            }
            else {
                anim2 = android.view.ViewAnimationUtils.createCircularReveal(view, cx, cy, finalRadius.toFloat(), 0f)
                anim2.addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) { super.onAnimationEnd(animation)
                        view.visibility = View.INVISIBLE
                        menuClosed = true
                    }
                })
                anim2?.start()
            }
        }

    }
    /**
     * Appends the outgoing message locally before the request returns, so it shows at once. It has
     * no server id, and its time comes from dateFormatter. An attached image is listed by its
     * local absolute path, so imageFile must be set whenever isAttachment is true.
     */
    private fun addNewMessageData() {
        val message = ChatMessage()
        message.setConversationId(conversationId)
        message.setUserId(currentUser.getId())
        message.setText(etMessage.text.toString())
        message.setRead(0)
        message.setCreatedAt(dateFormatter?.format(Date())!!)
        Log.v("IDM","IMAGE ATTACHMENT PATH 0 : " + isAttachment)
        if(isAttachment!!){
            Log.v("IDM","IMAGE ATTACHMENT PATH : " + imageFile!!.absolutePath)
            val alAttachment = ArrayList<ChatAttachments>()
            val attachments = ChatAttachments()
            attachments.setAttachment(imageFile!!.absolutePath )
            alAttachment.add(attachments)
            message.getAlAttachment().addAll(alAttachment)
        }
        message.setUser(currentUser)
        alChatMessage.add(message)
        adpChatMsg.notifyDataSetChanged()
        rvMessages.scrollToPosition(alChatMessage.size - 1)

    }


    /**
     * The toolbar's home arrow takes the same route as the back key, transition included.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }


    /**
     * Loads the whole thread and replaces the list with it.
     */
    private fun getChatMessages() {
        callAction = "GetChatMessage"
        val service = APIClient.getClient().create(ApiInterface::class.java)
        // subscribeOn puts the request on the io scheduler wherever it sits in the chain, while
        // observeOn delivers both callbacks on the main thread, where the list and views are
        // touched.
        service.getChatMessages("Bearer " + getLibFile()?.token,conversationId)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({
                Log.v("IDM", "CHAT MESSAGES RESPONSE : " + it.toString())
                val statusCode = it.get("status_code")
                if (statusCode.asInt == 200) {
                    // Cleared and refilled in place, so locally added messages are replaced by the
                    // server's copy.
                    alChatMessage.clear()
                    alChatMessage.addAll(Gson().fromJson<ArrayList<ChatMessage>>(it.get("messages").asJsonArray.toString(),
                        object : TypeToken<ArrayList<ChatMessage>>() {}.type))
                    adpChatMsg.notifyDataSetChanged()
                    rvMessages.scrollToPosition(alChatMessage.size - 1)
                }
                // Runs after any successful response, whatever its status_code, but not on
                // failure.
                sendShared() }, {
                // On 401, getRefreshedToken reruns this load when the new token arrives, as long
                // as callAction is still GetChatMessage.
                if(it is HttpException && it.code() == 401) { refreshToken() }
                it.printStackTrace()
                Log.v("IDM", "CHAT MESSAGES RESPONSE FAILED : " + it.localizedMessage) })
    }

    /**
     * Shared from another app through ActivityChatShare: sent once, as if picked and typed here, after
     * the history has replaced the list so that it shows below it.
     */
    private fun sendShared() {
        intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)?.forEach {
            // Each stream gets its own cache file, named with System.nanoTime() so repeated shares
            // do not collide, and is sent as a separate message.
            imageFile = File(externalCacheDir, "share_" + System.nanoTime() + ".jpg")
            contentResolver.openInputStream(it)?.use { src -> FileOutputStream(imageFile).use { src.copyTo(it) } }
            isAttachment = true
            addNewMessageData()
            sendChatMessages()
        }
        // Shared text goes through the send button, so it follows the same non-empty rule as typed
        // text.
        intent.getStringExtra(Intent.EXTRA_TEXT)?.let { etMessage.setText(it); ivSend.performClick() }
        // Removing the extras keeps a later history load, such as a replay after a 401, from
        // sending them again.
        intent.removeExtra(Intent.EXTRA_STREAM)
        intent.removeExtra(Intent.EXTRA_TEXT)
    }

    /**
     * The default argument reads the input field at call time; getRefreshedToken passes sentText
     * instead.
     */
    private fun sendChatMessages(text: String = etMessage.text.toString()) {
        callAction = "SendChatMessage"
        sentText = text
        val service = APIClient.getClient().create(ApiInterface::class.java)
        var body : MultipartBody.Part? = null
        try {
            if(isAttachment!!){
                val requestFile : RequestBody = RequestBody.create(MediaType.parse("image/*"), imageFile)
                body = MultipartBody.Part.createFormData("attachments[]", imageFile?.name, requestFile)
            }else{
                val requestFile : RequestBody = RequestBody.create(MediaType.parse("image/*"), "")
                body = MultipartBody.Part.createFormData("attachments[]", imageFile?.name, requestFile)

            }
        }catch (e:Exception){
            e.printStackTrace()
        }

        // The text is read from the field before the caller clears it, and kept for a replay.
        service.sendChatMessage("Bearer " + getLibFile()?.token,
            conversationId,text,body!!)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({
                Log.v("IDM", "SEND MESSAGES RESPONSE : " + it.toString())
                val statusCode = it.get("status_code")
                // Only a 200 status clears the attachment state; any other outcome keeps it for a
                // later send or replay.
                if (statusCode.asInt == 200) {
                    imageFile = null
                    isAttachment = false
                }

            }, {
                // On 401 the replay resends sentText; other failures are only logged.
                if(it is HttpException && it.code() == 401) { refreshToken() }
                it.printStackTrace()
                Log.v("IDM", "SEND MESSAGES RESPONSE FAILED : " + it.localizedMessage) })
    }




}
