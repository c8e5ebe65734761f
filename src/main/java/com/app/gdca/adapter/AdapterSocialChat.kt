/*
 * Shows a chat conversation in a RecyclerView, using a sent or a received row layout depending on
 * whether a message's userId matches the user id held by LibFile. Each bind fills in the first
 * attachment, the text, the time and a date header card. The image comes from a local file or
 * through Glide from AppConstants.URL_BASE_IMAGE. The header card is shown only when a message's
 * date differs from the previous message's date. Long-pressing a row copies its text, and tapping
 * the image opens ActivityDisplayLargeImage. The view holder looks up its views once and applies
 * fonts from AppData.
 */
package com.app.gdca.adapter

import com.app.gdca.AppConstants
import android.app.Activity
import android.app.ActivityOptions
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.app.gdca.ActivityDisplayLargeImage
import com.app.gdca.R
import com.app.gdca.model.AppData
import com.app.gdca.model.ChatMessage
import com.app.gdca.util.Validator
import com.app.hy.util.LibFile
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class AdapterSocialChat(context: Context, alChatMsg: ArrayList<ChatMessage>, activity: Activity) :
    RecyclerView.Adapter<AdapterSocialChat.MessageViewHolder>() {

    private var previousTs: Long = 0

    internal var mcontext: Context? = null
    internal var activity: Activity? = null
    internal var appData: AppData? = null
    internal var libFile: LibFile? = null
    /**
     * This is the caller's list itself, not a copy, so changes the caller makes appear only after
     * the adapter is notified.
     */
    internal var alChatMsg: ArrayList<ChatMessage>? = null
    internal var requestOptions: RequestOptions? = null
    internal var dateFormatter: SimpleDateFormat? = null
    internal var headerDateFmt: SimpleDateFormat? = null

    init {
        this.mcontext = context
        this.activity = activity
        appData = AppData.getInstance(mcontext!!)
        libFile = LibFile.getInstance(mcontext!!)
        this.alChatMsg = alChatMsg
        // Images are cached on disk but never in memory, so each bind decodes them again from
        // Glide's disk cache.
        requestOptions = RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).skipMemoryCache(true)
        // Parses createdAt strings in the "yyyy-MM-dd HH:mm:ss" pattern as UTC, so the resulting
        // millis do not depend on the device time zone.
        dateFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        dateFormatter!!.timeZone = TimeZone.getTimeZone("UTC")
        headerDateFmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        headerDateFmt!!.timeZone = TimeZone.getTimeZone("UTC")
    }

    private val VIEW_TYPE_MY_MESSAGE = 1
    private val VIEW_TYPE_OTHER_MESSAGE = 2

    override fun getItemCount() = alChatMsg!!.size

    /**
     * The message id is used as the item id; RecyclerView uses it only when stable ids are
     * enabled.
     */
    override fun getItemId(position: Int) = alChatMsg!![position].id.toLong()

    override fun getItemViewType(position: Int): Int {
        // libFile.userId must be a numeric string, because toInt() throws on anything else and the
        // !! throws if it is null.
        return if (alChatMsg!![position].userId == libFile?.userId!!.toInt()) VIEW_TYPE_MY_MESSAGE else VIEW_TYPE_OTHER_MESSAGE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        val holder: MessageViewHolder

        // The viewType is handed to the holder so it knows whether the layout has a user-name
        // view.
        if (viewType == VIEW_TYPE_MY_MESSAGE) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_chat_send, parent, false)
            holder = MessageViewHolder(view, viewType)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_social_chat_receive, parent, false)
            holder = MessageViewHolder(view, viewType)
        }

        return holder
    }

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        val message = alChatMsg!![position]

        // Only the first attachment is ever displayed, even if a message has several.
        if (message.alAttachment != null && message.alAttachment!!.size > 0) {
            holder.ivMsgImage.visibility = View.VISIBLE

            // Attachments stored in the app's external folder are local files; others are loaded from the server
            if (message.alAttachment!![0].attachment!!.contains("/storage/emulated/0/Android/data/com.app.gdca/")) {
                // decodeFile returns null for an unreadable file, and the image view is then left
                // blank.
                val bitmap = BitmapFactory.decodeFile(message.alAttachment!![0].attachment)
                // Cancels a server image still loading into this recycled view.
                Glide.with(mcontext!!).clear(holder.ivMsgImage)
                holder.ivMsgImage.setImageBitmap(bitmap)
            } else {
                // The attachment value is a path relative to the image base URL.
                Glide.with(mcontext!!).asBitmap().load(AppConstants.URL_BASE_IMAGE + message.alAttachment!![0].attachment)
                    .apply(requestOptions!!).into(holder.ivMsgImage)
            }
        } else {
            // The view is only hidden, so a recycled row keeps its old image but does not show it.
            holder.ivMsgImage.visibility = View.GONE
        }

        if (getItemViewType(position) == VIEW_TYPE_OTHER_MESSAGE) {
            holder.tvUserName?.text = message.user.userDetail?.name
        }

        // Only an exact empty string hides the text; a null text still leaves the view visible
        // with no text.
        if (message.text?.equals("") == true) {
            holder.tvMessage.visibility = View.GONE
        } else {
            holder.tvMessage.visibility = View.VISIBLE
            holder.tvMessage.text = message.text
        }

        try {
            // If createdAt is null or does not match the pattern, the exception is caught below
            // and this row's time and header keep their previous values.
            val date = dateFormatter?.parse(message.createdAt)
            val milliseconds = date!!.time
            holder.tvTime.text = Validator.getSmsTodayYestFromMilli(milliseconds)

            if (position > 0) {
                // Headers compare the raw date part before the space. For example, "…-05 23:10:00"
                // and "…-06 00:05:00" differ, so a header card is shown between them.
                val headerDate = message.createdAt!!.split(" ")[0]
                val preHeaderDate = alChatMsg!![position - 1].createdAt!!.split(" ")[0]

                if (headerDate.equals(preHeaderDate, ignoreCase = true)) {
                    holder.cardDate.visibility = View.GONE
                } else {
                    holder.cardDate.visibility = View.VISIBLE
                    holder.tvDate.text = Validator.getHeaderDate(dateFormatter?.parse(message.createdAt)!!.time)
                }
            } else {
                // The first message always gets a header because there is nothing before it to
                // compare with.
                holder.cardDate.visibility = View.VISIBLE
                holder.tvDate.text = Validator.getHeaderDate(dateFormatter?.parse(message.createdAt)!!.time)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        // The listener is set again on every bind so that it refers to this row's current message.
        holder.rlMain.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View): Boolean {
                // Nothing is copied when the text is the empty string. Returning true consumes the
                // long press, so it does not also fire a click.
                if (message.text?.equals("") != true) {
                    val clipboard = mcontext?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clip = ClipData.newPlainText("text", message.text)
                    clipboard.setPrimaryClip(clip)
                    Toast.makeText(mcontext, "Text copied!!", Toast.LENGTH_SHORT).show()
                }
                return true
            }
        })

        // The image is GONE when there is no attachment, so the attachment!![0] below is reached
        // only for rows that have one.
        holder.ivMsgImage.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val intent = Intent(activity, ActivityDisplayLargeImage::class.java)
                // The raw attachment value is passed on, whether it is a local path or a
                // server-relative path.
                intent.putExtra("SELECTED_IMAGE", message.alAttachment!![0].attachment)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The receiving activity must use the same "chatImage" transition name for the
                    // shared-element animation to connect.
                    val options = ActivityOptions.makeSceneTransitionAnimation(activity, holder.ivMsgImage, "chatImage")
                    activity?.startActivity(intent, options.toBundle())
                } else {
                    activity?.startActivity(intent)
                    activity?.overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left)
                }

            }
        })
    }

    private fun setTimeTextVisibility(ts1: Long, ts2: Long, timeText: TextView) {
        if (ts2 == 0L) {
            timeText.visibility = View.VISIBLE
            timeText.text = Validator.getHeaderDate(ts1)
        } else {
            val cal1 = Calendar.getInstance()
            val cal2 = Calendar.getInstance()
            cal1.timeInMillis = ts1
            cal2.timeInMillis = ts2
            val sameMonth =
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH)
            if (sameMonth) {
                timeText.visibility = View.GONE
                timeText.text = ""
            } else {
                timeText.visibility = View.VISIBLE
                timeText.text = Validator.getHeaderDate(ts2)
            }
        }
    }

    /**
     * Views are looked up once per inflated row and reused across binds.
     */
    inner class MessageViewHolder(view: View, viewType: Int) : RecyclerView.ViewHolder(view) {
        val rlMain: RelativeLayout = view.findViewById(R.id.rlMain)

        val llMsg: LinearLayout = view.findViewById(R.id.llMsg)
        val ivMsgImage: ImageView = view.findViewById(R.id.ivMsgImage)
        /**
         * Stays null for sent-message rows, because only the received layout has a user-name view.
         */
        var tvUserName: TextView? = null
        val tvMessage: TextView
        val tvTime: TextView
        val tvDate: TextView
        val cardDate: CardView

        init {
            if (viewType == VIEW_TYPE_OTHER_MESSAGE) {
                tvUserName = view.findViewById(R.id.tvUserName) as TextView
                tvUserName?.typeface = appData?.fontBold
            }

            tvMessage = view.findViewById(R.id.tvMsg)
            tvMessage.typeface = appData?.fontRegular

            tvTime = view.findViewById(R.id.tvMsgTime)
            tvTime.typeface = appData?.fontRegular

            tvDate = view.findViewById(R.id.tvDate)
            tvDate.typeface = appData?.fontRegular

            cardDate = view.findViewById(R.id.cardDate)
        }
    }
}
