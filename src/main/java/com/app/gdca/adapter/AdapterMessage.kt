/*
 * Shows the chat list as rows with a name, circle-cropped avatar, last-message preview and
 * formatted time. The preview uses the last message's text, or a fixed attachment label when that
 * text is empty and attachments exist. The timestamp is parsed as UTC and passed to Validator for
 * display, and the time is blanked when parsing fails. The unread badge is hidden on every bind.
 * Tapping a row opens ActivityChatThread with the ChatUser attached. The adapter holds the
 * caller's list by reference.
 */
package com.app.gdca.adapter

import com.app.gdca.AppConstants
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import com.app.gdca.ActivityChatThread
import com.app.gdca.ActivityMessage
import com.app.gdca.R
import com.app.gdca.model.AppData
import com.app.gdca.model.ChatUser
import com.app.gdca.util.Validator
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.joooonho.SelectableRoundedImageView

import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class AdapterMessage(context: Context, activity: ActivityMessage, alChatUsers: ArrayList<ChatUser>) : RecyclerView.Adapter<AdapterMessage.MyViewHolder>() {

  internal var activity: ActivityMessage? = null
  internal var mcontext: Context? = null
  internal var appData: AppData? = null
  internal var alChatUsers: ArrayList<ChatUser>? = ArrayList()
  internal var requestOptions: RequestOptions? = null

  init {
    this.activity = activity
    this.mcontext = context
    this.appData = AppData.getInstance(mcontext!!)
    this.alChatUsers = alChatUsers
    requestOptions = RequestOptions()
    // Disk cache only, no memory cache, circle crop, and no placeholder image.
    requestOptions = requestOptions!!.diskCacheStrategy(DiskCacheStrategy.ALL).skipMemoryCache(true).circleCrop()
  }

  override fun getItemCount(): Int {
    return alChatUsers!!.size
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
    val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_message, parent, false)
    return MyViewHolder(itemView)
  }

  override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
    val chatUser = alChatUsers!![position]
    holder.tvName.text = chatUser.name
    Glide.with(mcontext!!).asBitmap().load(AppConstants.URL_BASE_IMAGE + chatUser.profilePic).apply(requestOptions!!).into(holder.ivUserImg)
    // Kotlin's != compares string contents here. For example, empty text with two attachments
    // shows the attachment label, and empty text with no attachments falls through to the else
    // branch and shows an empty preview.
    if (chatUser.lastMessage.text != "") {
      holder.tvMessage.text = chatUser.lastMessage.text
    } else if (chatUser.lastMessage.text == "" && chatUser.lastMessage.alAttachment.size > 0) {
      holder.tvMessage.text = mcontext!!.getString(R.string.txt_attachment)
    } else {
      holder.tvMessage.text = chatUser.lastMessage.text
    }
    // The badge is set on every bind, so a recycled holder never keeps a badge from an earlier
    // row.
    holder.tvUnreadCount.visibility = View.INVISIBLE

    try {
      // Message timestamps are stored in UTC
      val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
      formatter.timeZone = TimeZone.getTimeZone("UTC")
      // Only the "yyyy-MM-dd HH:mm:ss" form parses. Any other form throws, and the catch clears
      // tvTime, so a recycled holder shows no earlier row's time.
      val createdAt: Date = formatter.parse(chatUser.lastMessage.createdAt)
      // The parsed Date is passed on as epoch milliseconds, so Validator's formatting does not
      // depend on the UTC time zone used to parse it.
      holder.tvTime.text = Validator.getFormattedDateForChatList(mcontext!!, createdAt.time)
    } catch (e: Exception) {
      holder.tvTime.text = ""
      e.printStackTrace()
    }
    holder.rlMain.setOnClickListener {
      // The whole ChatUser is attached to the Intent as a Serializable, so everything it holds,
      // including its last message, is carried to the thread screen.
      val i = Intent(activity, ActivityChatThread::class.java)
      i.putExtra("SELECTED_CHAT_USER", chatUser as Serializable)
      activity!!.startActivity(i)
      activity!!.overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left)
    }
  }

  @SuppressLint("RestrictedApi")
  inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val rlMain: RelativeLayout = itemView.findViewById(R.id.rlMain)
    val ivUserImg: SelectableRoundedImageView = itemView.findViewById(R.id.ivUserImg)
    val tvName: TextView = itemView.findViewById(R.id.tvName)
    val tvMessage: TextView = itemView.findViewById(R.id.tvMessage)
    val tvTime: TextView = itemView.findViewById(R.id.tvTime)
    val tvUnreadCount: TextView = itemView.findViewById(R.id.tvUnreadCount)

    init {
      // If appData or its regular font is null, each text view gets a null typeface.
      tvName.typeface = appData?.fontRegular
      tvMessage.typeface = appData?.fontRegular
      tvTime.typeface = appData?.fontRegular
      tvUnreadCount.typeface = appData?.fontRegular
    }
  }
}
