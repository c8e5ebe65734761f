/*
 * Shows a team's members in a RecyclerView, each row swipeable to reveal a delete button. The
 * constructor keeps the context, the host activity and the member list. onBindViewHolder fills
 * each row from one MyTeam entry. Only members whose registration status is "Completed" get a
 * circular profile picture and their name; the others show their email and raw status. Tapping
 * delete closes the row and opens a confirmation dialog. Confirming passes the email to the
 * activity's deleteTeamMember, so the adapter itself never removes entries from its list.
 */
package com.app.gdca.adapter

import com.app.gdca.AppConstants
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import com.app.gdca.ActivityMyTeam
import com.app.gdca.R
import com.app.gdca.model.AppData
import com.app.gdca.model.MyTeam
import com.app.gdca.util.Validator
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.chauthai.swipereveallayout.SwipeRevealLayout
import com.chauthai.swipereveallayout.ViewBinderHelper
import com.joooonho.SelectableRoundedImageView
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.TimeZone

class AdapterMyTeam(context: Context, activity: ActivityMyTeam, alMyTeam: ArrayList<MyTeam>) :
    RecyclerView.Adapter<AdapterMyTeam.MyViewHolder>() {
    /**
     * Looks up the row's views once per inflated layout and applies the shared regular font.
     * appData is read here, which works because it is set by its initializer when the adapter is
     * built, before any holder exists.
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val swipeLayout = itemView.findViewById<View>(R.id.swipeLayout) as SwipeRevealLayout
        val rlMain = itemView.findViewById<View>(R.id.rlMain) as RelativeLayout
        val ivUserImg = itemView.findViewById<View>(R.id.ivUserImg) as SelectableRoundedImageView
        val tvName = (itemView.findViewById<View>(R.id.tvName) as TextView).apply {
            typeface = appData?.fontRegular
        }
        val tvStatus = (itemView.findViewById<View>(R.id.tvStatus) as TextView).apply {
            typeface = appData?.fontRegular
        }
        val tvTime = (itemView.findViewById<View>(R.id.tvTime) as TextView).apply {
            typeface = appData?.fontRegular
        }
        val btnDelete = (itemView.findViewById<View>(R.id.btnDelete) as Button).apply {
            typeface = appData?.fontRegular
        }
    }

    /**
     * Remembers each swipe row's open or closed state by the key passed to bind. A recycled view
     * then shows the state for the row it is bound to now, not the one it showed before.
     */
    private val binderHelper = ViewBinderHelper()
    internal var activity: ActivityMyTeam? = null
    internal var mcontext: Context? = null
    internal var appData: AppData? = AppData.getInstance(context)
    internal var alMyTeam: ArrayList<MyTeam>? = null
    /**
     * Pictures are cached on disk but not in memory, show a placeholder while loading and are
     * cropped to a circle.
     */
    internal var requestOptions: RequestOptions? = RequestOptions()
        .diskCacheStrategy(DiskCacheStrategy.ALL)
        .skipMemoryCache(true)
        .placeholder(R.drawable.icon_no_image)
        .circleCrop()

    init {
        this.activity = activity
        this.mcontext = context
        this.alMyTeam = alMyTeam
    }

    override fun getItemCount(): Int {
        return alMyTeam!!.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.item_my_team, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // The key is the position as text, so row 3 is tracked as "3". setOpenOnlyOne(true) makes
        // opening one row close any other open row.
        binderHelper.bind(holder.swipeLayout, position.toString())
        binderHelper.setOpenOnlyOne(true)
        val myTeam = alMyTeam!!.get(position)
        // The comparison ignores case, so "completed" or "COMPLETED" also takes this branch.
        if ("Completed".equals(myTeam.registrationStatus, true)) {
            val builder = Glide.with(mcontext!!)
                .asBitmap()
                .load(AppConstants.URL_BASE_IMAGE + myTeam.user.userDetail.profilePicture)
            builder.apply(requestOptions!!).into(holder.ivUserImg)
            // Completed members are labelled "Accepted" rather than with their stored status.
            holder.tvStatus.text = "Accepted"
            holder.tvName.text = myTeam.user.userDetail.name
        } else {
            // A recycled row may hold, or still be loading, another member's picture.
            Glide.with(mcontext!!).clear(holder.ivUserImg)
            holder.tvName.text = myTeam.email
            holder.tvStatus.text = myTeam.registrationStatus
        }
        // Green for completed and orange for pending; no colour is set here for any other status.
        if ("Completed".equals(myTeam.registrationStatus, true)) {
            holder.tvStatus.setTextColor(Color.parseColor("#088100"))
        } else if ("Pending".equals(myTeam.registrationStatus, true)) {
            holder.tvStatus.setTextColor(Color.parseColor("#FFB266"))
        }
        // createdAt is read as a UTC "yyyy-MM-dd HH:mm:ss" timestamp. It is turned into epoch
        // milliseconds and formatted by Validator. A null or badly formatted value is caught and
        // printed, and tvTime is not set for that row.
        try {
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")
            val date: Date? = simpleDateFormat.parse(myTeam.createdAt)
            holder.tvTime.text = Validator.getFormattedDate(mcontext!!, date!!.time)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        holder.rlMain.setOnClickListener {

        }
        holder.btnDelete.setOnClickListener {
            // Closes the swiped row with animation, so it is not left open behind the dialog.
            holder.swipeLayout.close(true)
            showDeleteMemberDialog(myTeam.email)
        }
    }

    /**
     * Builds a confirmation dialog from item_dialog_approval. Touches outside it do not cancel it.
     * Cancel only dismisses; Yes dismisses and then asks the activity to delete the member with
     * this email.
     */
    private fun showDeleteMemberDialog(email: String) {
        val displayMetrics = mcontext?.resources?.displayMetrics
        val width = displayMetrics?.widthPixels
        val height = displayMetrics?.heightPixels
        // The dialog is owned by the activity, since a Dialog needs an activity's window to attach
        // to.
        val dialog = Dialog(activity!!, R.style.ApprovalDialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // A transparent window background lets only the layout's own drawing show, without the
        // default dialog frame.
        dialog.window.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setContentView(R.layout.item_dialog_approval)
        val tvTitle = dialog.findViewById<View>(R.id.tvTitleMsg) as TextView
        tvTitle.typeface = appData?.fontRegular
        tvTitle.text = mcontext?.getString(R.string.app_name)
        val tvSubTitle = dialog.findViewById<View>(R.id.tvTitleSubMsg) as TextView
        tvSubTitle.typeface = appData?.fontRegular
        tvSubTitle.text = mcontext?.getString(R.string.txt_member_Delete_confirmation)
        val btnCancel = dialog.findViewById<View>(R.id.btnCancel) as Button
        btnCancel.typeface = appData?.fontRegular
        btnCancel.setOnClickListener {
            dialog.cancel()
        }
        val btnYes = dialog.findViewById<View>(R.id.btnYes) as Button
        btnYes.typeface = appData?.fontRegular
        btnYes.setOnClickListener {
            dialog.cancel()
            activity!!.deleteTeamMember(email)
        }
        dialog.show()
    }

}
