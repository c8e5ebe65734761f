/*
 * Binds a list of UserData to directory rows. Each row shows a photo, name, company, phone, email,
 * and region with country. When the second-to-last row is bound, ActivityDirectory is asked for
 * more items through getDirectoryList, using the current list size as the offset. A row click
 * copies the user's top-level fields into userDetail and opens ActivityOtherUserprofile with that
 * user.
 */
package com.app.gdca.adapter

import com.app.gdca.AppConstants
import android.content.Context
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.app.gdca.ActivityDirectory
import com.app.gdca.ActivityOtherUserprofile
import com.app.gdca.R
import com.app.gdca.model.AppData
import com.app.gdca.model.UserData
import com.app.gdca.util.Utils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

class AdapterDirectory(context: Context, activity: ActivityDirectory, alUserList: ArrayList<UserData>) : RecyclerView.Adapter<AdapterDirectory.MyViewHolder>() {


    internal var activity: ActivityDirectory? = null
    internal var mcontext: Context? = null
    private var alUserList: ArrayList<UserData>? = null
    internal var appData: AppData? = null
    private var alUserListCopy: ArrayList<UserData>? = null
    internal var requestOptions: RequestOptions?= null

    init {
        this.activity = activity;
        mcontext = context
        appData = AppData.getInstance(mcontext!!)
        this.alUserList = alUserList
        // Images are cached on disk only and cropped to a circle, and icon_no_image is shown until
        // the image loads.
        requestOptions = RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).skipMemoryCache(true).placeholder(R.drawable.icon_no_image).circleCrop()
        // alUserListCopy is a separate copy of the initial list, so later changes to alUserList do
        // not reach it.
        this.alUserListCopy = ArrayList()
        this.alUserListCopy!!.addAll(alUserList)
    }

    override fun getItemCount(): Int {
        return this.alUserList!!.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_directory, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val user = alUserList!![position]
        Glide.with(mcontext!!).asBitmap().load(AppConstants.URL_BASE_IMAGE + user.profilePicture).apply(requestOptions!!).into(holder.ivUserImg);

        holder.tvName.text = user.name
        holder.tvCompany.text = user.company

        // Setting the text with BufferType.SPANNABLE makes tvCall.text a Spannable, which the cast
        // on the next line depends on.
        holder.tvCall.setText(user.phone, TextView.BufferType.SPANNABLE)
        Utils.removeUnderlines(holder.tvCall.text as Spannable)
        holder.tvEmail.text = user.email
        Utils.removeUnderlines(holder.tvEmail.text as Spannable)

        // Joins region and country with a comma, so "North" and "Chile" become "North, Chile".
        holder.tvAddress.text = user.region + ", " + user.country

        // Request the next page when the second-to-last item is shown
        if (position == alUserList!!.size - 2) {
            // With 20 items loaded, binding position 18 sets offset to 20 and requests limit more
            // items starting there. A list of one item never triggers this, because size - 2 is
            // -1.
            activity!!.offset = alUserList!!.size
            activity?.getDirectoryList(activity!!.offset, activity?.limit!!)
        }

        holder.rlMain.setOnClickListener {
            val intent = Intent(activity!!, ActivityOtherUserprofile::class.java)
            // These assignments change the UserData object held in alUserList itself, so the
            // copied id and userDetail fields remain on that list item after the click.
            user.id = user.userId
            user.userDetail.profilePicture = user.profilePicture
            user.userDetail.name = user.name
            user.userDetail.businessCardPic = user.businessCardPic
            intent.putExtra("SELECTED_USER", user)
            activity!!.startActivity(intent)
            activity!!.overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left)
        }
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rlMain = view.findViewById<View>(R.id.rlMain) as RelativeLayout
        val ivUserImg = view.findViewById<View>(R.id.ivUserImg) as ImageView
        val tvName = view.findViewById<View>(R.id.tvName) as TextView
        val tvCompany = view.findViewById<View>(R.id.tvCompany) as TextView
        val tvCall = view.findViewById<View>(R.id.tvCall) as TextView
        val tvEmail = view.findViewById<View>(R.id.tvEmail) as TextView
        val tvAddress = view.findViewById<View>(R.id.tvAddress) as TextView

        init {
            // The typefaces are applied once per holder when it is created, not on each bind.
            tvName.typeface = appData?.fontRegular
            tvCompany.typeface = appData?.fontRegular
            tvCall.typeface = appData?.fontRegular
            tvEmail.typeface = appData?.fontRegular
            tvAddress.typeface = appData?.fontRegular
        }
    }
}
