/*
 * Renders a chat thread from a list of ChatMessage items in a RecyclerView. Each row uses the sent
 * or received layout, depending on whether the sender id matches the stored user id. Binding fills
 * in the first attachment image, the text, a time label and a date header, and the header appears
 * only where the date part of createdAt differs from the previous message. Long-pressing a row
 * copies its text, and tapping the image opens it full screen. The adapter keeps the same list
 * object it was given, so changes to that list appear on the next bind.
 */
package com.app.gdca.adapter

import com.app.gdca.AppConstants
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

import com.app.gdca.ActivityChatThread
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
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class AdapterChatMessage(
    context: Context,
    activity: ActivityChatThread,
    alChatMsg: ArrayList<ChatMessage>
) : RecyclerView.Adapter<AdapterChatMessage.MessageViewHolder>() {

    /**
     * Returned by getItemViewType; onCreateViewHolder inflates the send layout only for
     * VIEW_TYPE_MY_MESSAGE, and any other value gets the receive layout.
     */
    private val VIEW_TYPE_MY_MESSAGE = 1
    private val VIEW_TYPE_OTHER_MESSAGE = 2
    internal var activity: ActivityChatThread? = null
    internal var mcontext: Context? = null
    internal var appData: AppData? = null
    internal var libFile: LibFile? = null
    internal var alChatMsg: ArrayList<ChatMessage>? = null
    internal var requestOptions: RequestOptions? = null
    internal var dateFormatter: SimpleDateFormat? = null
    internal var headerDateFmt: SimpleDateFormat? = null
    private var previousTs: Long = 0

    init {
        this.activity = activity
        mcontext = context
        appData = AppData.getInstance(context)
        libFile = LibFile.getInstance(context)
        this.alChatMsg = alChatMsg
        // Images are cached on disk but skip the memory cache, so each rebind reloads them from
        // disk.
        requestOptions =
            RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).skipMemoryCache(true)
        // createdAt strings are parsed as UTC, so the epoch millis passed to Validator do not
        // depend on the device time zone.
        dateFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        dateFormatter!!.timeZone = TimeZone.getTimeZone("UTC")
        headerDateFmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        headerDateFmt!!.timeZone = TimeZone.getTimeZone("UTC")
    }

    /**
     * Both item layouts must contain every id looked up here, because a missing view makes the
     * non-null cast throw while the holder is being created.
     */
    inner class MessageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rlMain = view.findViewById(R.id.rlMain) as RelativeLayout
        val llMsg = view.findViewById(R.id.llMsg) as LinearLayout
        val ivMsgImage = view.findViewById(R.id.ivMsgImage) as ImageView
        val tvMessage = view.findViewById(R.id.tvMessage) as TextView
        val tvTime: TextView
        val tvDate: TextView
        val cardDate: CardView

        init {
            tvMessage.typeface = appData?.fontRegular
            tvTime = view.findViewById(R.id.tvTime) as TextView
            tvTime.typeface = appData?.fontRegular
            tvDate = view.findViewById(R.id.tvDate) as TextView
            tvDate.typeface = appData?.fontRegular
            cardDate = view.findViewById(R.id.cardDate) as CardView
        }
    }

    override fun getItemCount(): Int {
        return alChatMsg!!.size
    }

    /**
     * Each row's id comes from the message id, so ids need to be unique within the list for
     * RecyclerView to tell items apart.
     */
    override fun getItemId(position: Int): Long {
        return alChatMsg!![position].id.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        val message = alChatMsg!![position]

        // The stored userId must be present and numeric, since the !! and toInt throw otherwise;
        // the comparison runs on every bind.
        return if (message.userId == libFile?.userId!!.toInt()) {
            // If the current user is the sender of the message
            VIEW_TYPE_MY_MESSAGE
        } else {
            // If some other user sent the message
            VIEW_TYPE_OTHER_MESSAGE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        var view: View? = null
        return if (viewType == VIEW_TYPE_MY_MESSAGE) {
            view =
                LayoutInflater.from(parent.context).inflate(R.layout.item_chat_send, parent, false)
            MessageViewHolder(view)
        } else {
            view =
                LayoutInflater.from(parent.context).inflate(R.layout.item_chat_receive, parent, false)
            MessageViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {

        val message = alChatMsg!![position]
        // Only the first attachment is shown, even when a message carries several.
        if (message.alAttachment != null && message.alAttachment!!.size > 0) {
            holder.ivMsgImage.visibility = View.VISIBLE
            // A path inside the app's external storage directory is decoded straight from disk,
            // and anything else is treated as relative to URL_BASE_IMAGE.
            if (message.alAttachment!![0].attachment.contains("/storage/emulated/0/Android/data/com.app.gdca/")) {
                // decodeFile returns null for a missing or unreadable file, which leaves the image
                // view empty.
                val bm = BitmapFactory.decodeFile(message.alAttachment!![0].attachment)
                // Cancels a server image still loading into this recycled view.
                Glide.with(mcontext!!).clear(holder.ivMsgImage)
                holder.ivMsgImage.setImageBitmap(bm)
            } else {
                val url =
                    AppConstants.URL_BASE_IMAGE + message.alAttachment!![0].attachment
                Glide.with(mcontext!!).asBitmap()
                    .load(url).apply(requestOptions!!).into(holder.ivMsgImage)
            }
        } else {
            // Rows are recycled, so visibility is reset in both branches to avoid showing an image
            // left over from another message.
            holder.ivMsgImage.visibility = View.GONE
        }
        // An empty text, as in an image-only message, hides the text view entirely.
        if (message.text == "") {
            holder.tvMessage.visibility = View.GONE
        } else {
            holder.tvMessage.visibility = View.VISIBLE
            holder.tvMessage.text = message.text
        }
        try {

            // A malformed createdAt throws here, and the catch then leaves tvTime, tvDate and
            // cardDate as they were from the row's previous bind.
            val date = dateFormatter?.parse(message.createdAt)
            holder.tvTime.text = Validator.getSmsTodayYestFromMilli(date!!.time)

            // The date part is the text before the first space, taken in UTC. For example, "A
            // 10:15:00" after "A 23:59:59" shares part A, so the header is hidden. Headers
            // therefore split at UTC midnight rather than local midnight.
            if (position > 0) {
                val currdate: String = message.createdAt.split(" ")[0]
                val predate: String = alChatMsg!![position - 1].createdAt.split(" ")[0]
                if (currdate.equals(predate, true)) {
                    holder.cardDate.visibility = View.GONE
                } else {
                    holder.cardDate.visibility = View.VISIBLE
                    holder.tvDate.text =
                        Validator.getHeaderDate(dateFormatter?.parse(message.createdAt)!!.time)
                }
            } else {
                // The first row always shows a date header because it has no predecessor.
                holder.cardDate.visibility = View.VISIBLE
                holder.tvDate.text = Validator.getHeaderDate(dateFormatter?.parse(message.createdAt)!!.time)
            }


        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Listeners are replaced on every bind so they capture this position's message rather than
        // a stale one from a recycled row.
        holder.rlMain.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View): Boolean {
                // The method returns true even when there is no text, so the long press is
                // consumed either way.
                if (message.text != "") {
                    val clipboard =
                        mcontext?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clip = ClipData.newPlainText("text", message.text)
                    clipboard.setPrimaryClip(clip)
                    Toast.makeText(activity!!, "Text copied!!", Toast.LENGTH_SHORT).show()
                }
                return true
            }
        })

        holder.ivMsgImage.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val i = Intent(activity, ActivityDisplayLargeImage::class.java)
                // The extra holds the raw attachment string, either a local path or a
                // server-relative path, not the full URL.
                i.putExtra("SELECTED_IMAGE", message.alAttachment!![0].attachment);
                // Check if we're running on Android 5.0 or higher
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Apply activity transition
                    val options =
                        ActivityOptions.makeSceneTransitionAnimation(
                            activity,
                            holder.ivMsgImage,
                            "chatImage"
                        )
                    activity?.startActivity(i, options.toBundle())
                } else {
                    // Swap without transition
                    activity?.startActivity(i)
                    activity?.overridePendingTransition(
                        R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left
                    )
                }
            }
        })
    }

    /**
     * If ts2 is 0, the header shows ts1's date. Otherwise it compares year and month in the
     * device's default calendar zone. For example, ts1 in March and ts2 in April of the same year
     * shows ts2's date, while two dates in the same month hide the view and clear its text.
     */
    private fun setTimeTextVisibility(ts1: Long, ts2: Long, timeText: TextView) {
        if (ts2 == 0L) {
            timeText.visibility = View.VISIBLE
            timeText.text = Validator.getHeaderDate(ts1)
        } else {
            val cal1 = Calendar.getInstance()
            val cal2 = Calendar.getInstance()
            cal1.timeInMillis = ts1
            cal2.timeInMillis = ts2
            val sameYear = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
            val sameMonth = cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH)
            if (sameYear && sameMonth) {
                timeText.visibility = View.GONE
                timeText.text = ""
            } else {
                timeText.visibility = View.VISIBLE
                timeText.text = Validator.getHeaderDate(ts2)
            }
        }
    }
}
