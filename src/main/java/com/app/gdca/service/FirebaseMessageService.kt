/*
 * Turns incoming push data messages into system notifications. onMessageReceived parses the "fcm"
 * and "extraPayLoad" JSON strings from the data map; for chat messages it first fills the shared
 * chatMessage field through setChatData, then picks the title and text. generateNotification calls
 * createChannel first, because on Android O and later that step stores the channel id in
 * CHANNEL_ID, which the builder then reads. The tap target is an activity intent wrapped in a
 * PendingIntent, and the notification is posted under a random id. Two sendNotification overloads
 * build notifications with the support-library builder and post them under fixed ids instead.
 */
package com.app.gdca.service

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.support.v4.app.TaskStackBuilder
import android.util.Log

import com.app.gdca.ActivityMain
import com.app.gdca.ActivityMessage
import com.app.gdca.ActivitySplash
import com.app.gdca.R
import com.app.gdca.model.AppData
import com.app.gdca.model.ChatAttachments
import com.app.gdca.model.ChatMessage
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.net.URLDecoder

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class FirebaseMessageService : FirebaseMessagingService() {
    /**
     * Fixed ids let a later notify with the same id replace the shown notification; the
     * three-argument sendNotification posts under NOTIFICATION_ID and the two-argument one under
     * NOTIFICATION_ID_APPROVAL.
     */
    val NOTIFICATION_ID = 1
    val NOTIFICATION_ID_MESSAGE = 3
    /**
     * Assigned only in the three-argument sendNotification; generateNotification declares a local
     * of the same name that shadows it.
     */
    private lateinit var mNotificationManager: NotificationManager
    val NOTIFICATION_ID_APPROVAL = 2
    /**
     * Built in both version branches of generateNotification right before it is posted.
     */
    private lateinit var mNotification: Notification
    /**
     * Starts empty and is set only by createChannel for the Approval, postNotification and chat
     * types; for any other type it keeps whatever value an earlier call left.
     */
    private var CHANNEL_ID = ""
    private lateinit var appData: AppData
    /**
     * Replaced by setChatData for each chat message and read by generateNotification when it
     * attaches the message to the tap intent.
     */
    var chatMessage = ChatMessage()

    /**
     * Each type string handled in createChannel maps to one id and name pair here.
     */
    companion object {
        const val CHANNEL_ID_MESSAGE = "com.app.gdca.message"
        const val CHANNEL_NAME_MESSAGE = "Message Notification"

        const val CHANNEL_ID_APPROVAL = "com.app.gdca.approval"
        const val CHANNEL_NAME_APPROVAL = "Approval Notification"

        const val CHANNEL_ID_POST = "com.app.gdca.post"
        const val CHANNEL_NAME_POST = "Posts Notification"
    }

    /**
     * Only the data map leads to a notification; the notification block is just logged. A missing
     * key, a wrong value type or a JSON parse error lands in the catch, and no notification is
     * posted.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        super.onMessageReceived(remoteMessage)
        // Fetched on every message so it can be compared below with the incoming chat's
        // conversation id.
        appData = AppData.getInstance(applicationContext)!!
        Log.v("IDM", "NOTIFICATION RECEIVED : ")
        if (remoteMessage!!.notification != null) Log.v(
            "IDM",
            "NOTIFICATION BODY : " + remoteMessage.notification?.body
        )
        if (remoteMessage.data.isNotEmpty()) {
            Log.v("IDM", "NOTIFICATION DATA : " + remoteMessage.data.toString())
            try {
                // Both "fcm" and "extraPayLoad" arrive as JSON text inside string values; if a key
                // is absent, the cast to String throws and the catch handles it.
                val jsonObjectFcm = JSONObject(remoteMessage.data.get("fcm") as String)
                val jsonObjectAlert = jsonObjectFcm.getJSONObject("alert")
                val jsonExtraPayload = JSONObject(remoteMessage.data.get("extraPayLoad") as String)
                var typeForApproval = ""
                // Optional key; the empty default matches none of the approval subtypes checked in
                // generateNotification.
                if (jsonExtraPayload.has("typeForApproval")) {
                    typeForApproval = jsonExtraPayload.getString("typeForApproval")
                }
                // Required key; getString throws JSONException when it is missing.
                var notificationType = jsonExtraPayload.getString("notificationType")

                if (notificationType.equals("chat", ignoreCase = true)) {
                    setChatData(jsonExtraPayload)
                    // Suppresses the notification when the chat belongs to the conversation stored
                    // in appData, e.g. currConversationId 42 with conversation_id 42 shows
                    // nothing, while 43 notifies.
                    if (appData == null || (appData.currConversationId != chatMessage.conversationId)) {
                        // When an attachment is present, the text shown becomes "Attachment"
                        // instead of the alert body; the title still comes from the alert.
                        if (chatMessage.alAttachment.size > 0) {
                            val title = jsonObjectAlert.getString("title")
                            val msg = "Attachment"
                            generateNotification(msg, title, notificationType, typeForApproval)
                        } else {
                            val msg = jsonObjectAlert.getString("body")
                            val title = jsonObjectAlert.getString("title")
                            generateNotification(msg, title, notificationType, typeForApproval)
                        }

                    }
                } else {
                    // Non-chat types take their title from the app name and ignore the alert
                    // title.
                    val msg = jsonObjectAlert.getString("body")
                    val title = getString(R.string.app_name)
                    generateNotification(msg, title, notificationType, typeForApproval)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }


    // set Chat Data on getting chat notification
    @Throws(JSONException::class)
    private fun setChatData(jsonExtraPayload: JSONObject) {
        // A new object for each message keeps attachments from an earlier message out of
        // alAttachment.
        chatMessage = ChatMessage()
        chatMessage.id = jsonExtraPayload.getInt("message_id")
        chatMessage.conversationId = jsonExtraPayload.getInt("conversation_id")
        chatMessage.userId = jsonExtraPayload.getInt("sender")
        chatMessage.text = jsonExtraPayload.getString("text")
        chatMessage.read = 0
        chatMessage.createdAt = jsonExtraPayload.getString("time")
        // Only the first element of the array is copied, so a payload with three attachments still
        // yields a list of size one.
        if (jsonExtraPayload.has("attachments") && jsonExtraPayload.getJSONArray("attachments").length() > 0) {
            val jsonArrayAttach: JSONArray = jsonExtraPayload.getJSONArray("attachments")
            val mChatAttachment = ChatAttachments()
            mChatAttachment.id = (jsonArrayAttach.get(0) as JSONObject).getInt("id")
            mChatAttachment.attachment =
                (jsonArrayAttach.get(0) as JSONObject).getString("attachment")
            mChatAttachment.createdAt =
                (jsonArrayAttach.get(0) as JSONObject).getString("created_at")
            chatMessage.alAttachment.add(mChatAttachment)
        }
    }

    /**
     * The lint suppression relies on the SDK check inside, since NotificationChannel exists only
     * from Android O.
     */
    @SuppressLint("NewApi")
    private fun createChannel(messageType: String) {
        // Below O no channel is created and CHANNEL_ID is left unchanged, because the pre-O
        // builder takes no channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            val notificationManager =
                applicationContext.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // Unknown types leave this null, so the safe calls that follow skip the channel
            // settings.
            val mChannel: NotificationChannel?
            if (messageType.equals("Approval", ignoreCase = true)) {
                CHANNEL_ID = CHANNEL_ID_APPROVAL
                mChannel = NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME_APPROVAL,
                    NotificationManager.IMPORTANCE_HIGH
                )
                mChannel.description = getString(R.string.txt_approval_channel_msg)
            } else if (messageType.equals("postNotification", ignoreCase = true)) {
                CHANNEL_ID = CHANNEL_ID_POST
                mChannel = NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME_POST,
                    NotificationManager.IMPORTANCE_HIGH
                )
                mChannel.description = getString(R.string.txt_post_notification_msg)
            } else if (messageType.equals("chat", ignoreCase = true)) {
                CHANNEL_ID = CHANNEL_ID_MESSAGE
                mChannel = NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME_MESSAGE,
                    NotificationManager.IMPORTANCE_HIGH
                )
                mChannel.description = getString(R.string.txt_chat_notification_msg)
            } else {
                mChannel = null
            }
            mChannel?.enableVibration(true)
            mChannel?.setShowBadge(true)
            mChannel?.enableLights(true)
            mChannel?.lightColor = Color.GREEN
            mChannel?.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            notificationManager.createNotificationChannel(mChannel)

        }
    }

    private fun generateNotification(
        msg: String,
        title: String,
        messageType: String,
        typeApproval: String
    ) {
        // Must run before the builder, because on O and later Notification.Builder reads
        // CHANNEL_ID set here.
        createChannel(messageType)
        val mContext: Context = applicationContext
        val mNotificationManager: NotificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Math.random() gives [0,1); times 9000 and truncated this is 0..8999, plus 1000 gives
        // 1000..9999. Used as both the notification id and the PendingIntent request code, so
        // separate notifications neither replace each other nor overwrite each other's intent
        // extras unless two draws collide.
        val notificationID = (Math.random() * 9000).toInt() + 1000

        var notificationIntent: Intent? = null
        // ExecutiveApproval or ChairpersonApproval opens ActivityMain with the approval flag;
        // ProductApproved opens ActivitySplash; any other approval subtype leaves the intent null.
        if (messageType.equals("Approval", ignoreCase = true) && (typeApproval.equals(
                "ExecutiveApproval",
                ignoreCase = true
            ) || typeApproval.equals("ChairpersonApproval", ignoreCase = true))
        ) {
            notificationIntent = Intent(applicationContext, ActivityMain::class.java)
            notificationIntent.putExtra("IS_APPROVAL_NOTIFICATION", true)
        } else if (messageType.equals("Approval", ignoreCase = true) && typeApproval.equals(
                "ProductApproved",
                ignoreCase = true
            )
        ) {
            notificationIntent = Intent(applicationContext, ActivitySplash::class.java)
        } else if (messageType.equals("postNotification", ignoreCase = true)) {
            notificationIntent = Intent(applicationContext, ActivitySplash::class.java)
        } else if (messageType.equals("chat", ignoreCase = true)) {
            notificationIntent = Intent(applicationContext, ActivityMain::class.java)
            // Carries the chatMessage filled by setChatData in the same onMessageReceived call.
            notificationIntent.putExtra("MESSAGE_DATA", chatMessage)
            notificationIntent.putExtra("IS_CHAT_NOTIFICATION", true)
        }
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context;
        // CLEAR_TASK also clears the task's existing activities. The safe call skips this when no
        // intent was chosen.
        notificationIntent
            ?.flags =
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        val contentIntent = PendingIntent.getActivity(
            mContext,
            notificationID,
            notificationIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )


        val res = this.resources
        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val mBuilder: Notification.Builder
        // On O and later, sound and importance come from the channel; older versions set the
        // maximum priority and default sound on the builder instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder = Notification.Builder(this, CHANNEL_ID)
                .setContentIntent(contentIntent)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(res, R.mipmap.ic_launcher))
                .setAutoCancel(true)
                .setContentTitle(title)
                .setStyle(Notification.BigTextStyle().bigText(msg))
                .setContentText(msg)
                .setGroup(CHANNEL_ID)
            mNotification = mBuilder.build()
        } else {
            mBuilder = Notification.Builder(this)
                .setContentIntent(contentIntent)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(res, R.mipmap.ic_launcher))
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_MAX)
                .setContentTitle(title)
                .setStyle(Notification.BigTextStyle().bigText(msg))
                .setSound(soundUri)
                .setContentText(msg)

            mNotification = mBuilder.build()
        }
        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(notificationID, mNotification)
    }

    /**
     * Uses the app name string as the channel id and the fixed NOTIFICATION_ID_APPROVAL, so each
     * call replaces the notification posted by the previous one.
     */
    private fun sendNotification(messageBody: String, title: String) {
        val channelId = getString(R.string.app_name)
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(messageBody)
            .setDefaults(Notification.DEFAULT_ALL)
            .setAutoCancel(true);

        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(NOTIFICATION_ID_APPROVAL, notificationBuilder.build())
    }

    /**
     * Matches messageType exactly and case-sensitively against "message" or "Approval"; any other
     * value leaves resultIntent null, so the !! below throws. Posts under NOTIFICATION_ID,
     * replacing any earlier notification with that id.
     */
    private fun sendNotification(msg: String, title: String, messageType: String) {
        var contentIntent: PendingIntent? = null
        val mBuilder = NotificationCompat.Builder(applicationContext)
            .setDefaults(
                Notification.DEFAULT_ALL
            )
        mBuilder.setSmallIcon(R.mipmap.ic_launcher)
        mBuilder.priority = Notification.PRIORITY_DEFAULT
        mBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE)

        mBuilder.setContentTitle(title)
        mBuilder.setAutoCancel(true)
        // Content text and ticker are URL-decoded while the big text keeps the raw msg.
        mBuilder.setContentText(URLDecoder.decode(msg))
        mBuilder.setTicker(URLDecoder.decode(msg))

        val bigText = NotificationCompat.BigTextStyle()
        bigText.setBuilder(mBuilder)
        bigText.bigText(msg)
        bigText.setBigContentTitle(title)
        bigText.setSummaryText("")
        mBuilder.setStyle(bigText)

        var resultIntent: Intent? = null
        val stackBuilder = TaskStackBuilder.create(applicationContext)
        if (messageType == "message") {
            // Adds the parent activities declared for ActivityMain, so Back from the opened
            // activity goes through that chain.
            stackBuilder.addParentStack(ActivityMain::class.java)
            resultIntent = Intent(applicationContext, ActivityMessage::class.java)
        } else if (messageType == "Approval") {
            stackBuilder.addParentStack(ActivityMain::class.java)
            resultIntent = Intent(applicationContext, ActivityMain::class.java)
            resultIntent.putExtra("IS_NOTIFICATION", true)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Request code 0 with FLAG_CANCEL_CURRENT cancels an earlier matching PendingIntent
            // before creating this one, which is used as a full-screen intent with high priority
            // off.
            contentIntent = PendingIntent.getActivity(
                applicationContext, 0, resultIntent,
                PendingIntent.FLAG_CANCEL_CURRENT
            )
            // On Lollipop and later this overwrites the decoded text with the raw msg, so
            // "Hello%20there" shows as "Hello there" only on older versions.
            mBuilder.setContentText(msg)
                .setFullScreenIntent(contentIntent, false)
        }
        stackBuilder.addNextIntent(resultIntent!!)
        // The fixed request code 0 with FLAG_UPDATE_CURRENT means each call updates the extras of
        // the same stack PendingIntent.
        val resultPendingIntent = stackBuilder.getPendingIntent(
            0,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        mBuilder.setContentIntent(resultPendingIntent)

        // Assigns the lateinit field; this is the only assignment in the class.
        mNotificationManager =
            applicationContext.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build())
    }


}
