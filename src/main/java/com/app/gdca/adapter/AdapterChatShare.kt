/*
 * Binds a list of ChatUser entries to RecyclerView rows. Each row shows the user's name, a
 * circular profile picture, a preview of the last message and that message's time. The constructor
 * stores the activity, list and AppData instance. onBindViewHolder reads the item at the given
 * position and sets up a row click that opens ActivityChatThread with the chosen user and the
 * extras from activity.shared.
 */
package com.app.gdca.adapter

import com.app.gdca.AppConstants
import android.content.Context
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.app.gdca.ActivityChatShare
import com.app.gdca.ActivityChatThread
import com.app.gdca.R
import com.app.gdca.model.AppData
import com.app.gdca.model.ChatUser
import com.app.gdca.util.Validator
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.joooonho.SelectableRoundedImageView
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class AdapterChatShare(context: Context, activity: ActivityChatShare, alChatUsers: ArrayList<ChatUser>) : RecyclerView.Adapter<AdapterChatShare.MyViewHolder>() {

    internal var activity: ActivityChatShare? = null
    internal var mcontext: Context? = null
    internal var alChatUsers: ArrayList<ChatUser>? = null
    internal var appData: AppData? = null
    internal var requestOptions: RequestOptions?= null

    init {
        this.activity = activity
        mcontext = context
        appData = AppData.getInstance(mcontext!!)
        this.alChatUsers = alChatUsers
        // Images are cached on disk but not in memory, and each one is cropped to a circle before
        // it is shown in ivUserImg.
        requestOptions = RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).skipMemoryCache(true).circleCrop()
    }

    override fun getItemCount(): Int {
        return this.alChatUsers!!.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdapterChatShare.MyViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_message, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val chatUser = alChatUsers!![position]
        holder.tvName.text = chatUser.name

        // The picture URL is AppConstants.URL_BASE_IMAGE with the stored profilePic path appended.
        Glide.with(mcontext!!).asBitmap().load(AppConstants.URL_BASE_IMAGE + chatUser.profilePic).apply(requestOptions!!).into(holder.ivUserImg);

        holder.tvMessage.visibility = View.GONE
        holder.tvTime.visibility = View.GONE
        // Non-empty text is shown as it is. Empty text with at least one attachment shows the
        // txt_attachment label. Empty text with no attachments leaves the preview empty.
        if (chatUser.lastMessage.text != "") {
            holder.tvMessage.text = chatUser.lastMessage.text
        } else if (chatUser.lastMessage.text == "" && chatUser.lastMessage.alAttachment.size > 0) {
            holder.tvMessage.text = mcontext!!.getString(R.string.txt_attachment)
        } else {
            holder.tvMessage.text = chatUser.lastMessage.text
        }

        // The unread badge is hidden on every bind, so no count is shown in this list.
        holder.tvUnreadCount.visibility = View.INVISIBLE

        try {
            // createdAt is read as UTC in the form year-month-day hours:minutes:seconds. The
            // parsed epoch milliseconds are passed to Validator for display. If createdAt is null
            // or in another form, the catch block prints the error and the time text is not set.
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val timeZone = TimeZone.getTimeZone("UTC")
            simpleDateFormat.timeZone = timeZone

            val date = simpleDateFormat.parse(chatUser.lastMessage.createdAt)
            holder.tvTime.text = Validator.getFormattedDateForChatList(mcontext!!, date.time)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        holder.rlMain.setOnClickListener {
            val intent = Intent(activity, ActivityChatThread::class.java)
            intent.putExtra("SELECTED_CHAT_USER", chatUser)
            // Copies the extras from activity.shared into the intent, so the thread screen gets
            // them along with SELECTED_CHAT_USER.
            intent.putExtras(activity!!.shared)
            activity!!.startActivity(intent)
            activity!!.overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left)
        }
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rlMain = view.findViewById<View>(R.id.rlMain) as RelativeLayout
        val ivUserImg = view.findViewById<View>(R.id.ivUserImg) as SelectableRoundedImageView
        val tvName = view.findViewById<View>(R.id.tvName) as TextView
        val tvMessage = view.findViewById<View>(R.id.tvMessage) as TextView
        val tvTime = view.findViewById<View>(R.id.tvTime) as TextView
        val tvUnreadCount = view.findViewById<View>(R.id.tvUnreadCount) as TextView

        init {
            // appData is set in the adapter's init block, so it is already available when holders
            // are created.
            tvName.typeface = appData?.fontRegular
            tvMessage.typeface = appData?.fontRegular
            tvTime.typeface = appData?.fontRegular
            tvUnreadCount.typeface = appData?.fontRegular
        }
    }
}
