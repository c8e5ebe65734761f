/*
 * Shows directory search results as rows with a circle-cropped profile image, name, company,
 * phone, email and "region, country", with link underlines removed from phone and email. Binding
 * the second-to-last row asks ActivityDirectory for the next page, using the current list size as
 * the offset. Tapping a row copies list-level fields into the user's id and userDetail, then opens
 * ActivityOtherUserprofile with that user attached. The adapter keeps a reference to the caller's
 * ArrayList rather than a copy, so it reads whatever the activity later adds to that list.
 */
package com.app.gdca.adapter

import com.app.gdca.AppConstants
import android.annotation.SuppressLint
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

import java.io.Serializable

class AdapterDirectorySearch(context: Context, activity: ActivityDirectory, alUserList: ArrayList<UserData>) : RecyclerView.Adapter<AdapterDirectorySearch.MyViewHolder>() {

  internal var activity: ActivityDirectory? = null
  internal var mcontext: Context? = null
  internal var appData: AppData? = null
  private var alUserList: ArrayList<UserData>? = ArrayList()
  // Copy of the list as it was handed in
  private var alUserListCopy: ArrayList<UserData>? = null
  internal var requestOptions: RequestOptions? = null

  init {
    this.activity = activity
    this.mcontext = context
    this.appData = AppData.getInstance(mcontext!!)
    this.alUserList = alUserList
    requestOptions = RequestOptions()
    // Images are cached on disk only, never in memory, show the no-image icon as a placeholder
    // while loading, and are cropped to a circle.
    requestOptions = requestOptions!!.diskCacheStrategy(DiskCacheStrategy.ALL).skipMemoryCache(true).placeholder(R.drawable.icon_no_image).circleCrop()

    alUserListCopy = ArrayList()
    alUserListCopy!!.addAll(alUserList)
  }

  override fun getItemCount(): Int {
    return alUserList!!.size
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
    val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_directory, parent, false)
    return MyViewHolder(itemView)
  }

  @SuppressLint("SetTextI18n")
  override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
    val userData = alUserList!![position]

    Glide.with(mcontext!!).asBitmap().load(AppConstants.URL_BASE_IMAGE + userData.profilePicture).apply(requestOptions!!).into(holder.ivUserImg)

    holder.tvName.text = userData.name
    holder.tvCompany.text = userData.company
    // SPANNABLE makes the stored text a Spannable, which the cast on the next line needs; without
    // it the cast can throw ClassCastException.
    holder.tvCall.setText(userData.phone, TextView.BufferType.SPANNABLE)
    Utils.removeUnderlines(holder.tvCall.text as Spannable)
    holder.tvEmail.text = userData.email
    Utils.removeUnderlines(holder.tvEmail.text as Spannable)
    // A null region or country is printed as the text "null". For example, region "Ontario" and
    // country "Canada" give "Ontario, Canada".
    holder.tvAddress.text = "" + userData.region + ", " + userData.country
    // Load the next page of search results when nearing the end of the list
    if (position == alUserList!!.size - 2) {
      // With 20 rows loaded, binding position 18 sets the offset to 20, so the next request starts
      // after the last loaded row. A list with one row gives a target of -1 and an empty list
      // gives -2, and neither position is ever bound, so short lists never request another page.
      activity!!.offsetSearch = alUserList!!.size
      if (activity != null) {
        activity!!.getSearchMembers(activity!!.offsetSearch, activity!!.limitSearch!!, activity!!.searchKey)
      }
    }
    /*
        Search result on click*/
    holder.rlMain.setOnClickListener {
      val i = Intent(activity!!, ActivityOtherUserprofile::class.java)
      // This changes the list item itself, so the copied id and userDetail fields remain on it
      // after the profile screen is opened.
      userData.id = userData.userId
      userData.userDetail.profilePicture = userData.profilePicture
      userData.userDetail.name = userData.name
      userData.userDetail.businessCardPic = userData.businessCardPic
      i.putExtra("SELECTED_USER", userData as Serializable)
      activity!!.startActivity(i)
      activity!!.overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left)
    }
  }

  @SuppressLint("RestrictedApi")
  inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val rlMain: RelativeLayout = itemView.findViewById(R.id.rlMain)
    val ivUserImg: ImageView = itemView.findViewById(R.id.ivUserImg)
    val tvName: TextView = itemView.findViewById(R.id.tvName)
    val tvCompany: TextView = itemView.findViewById(R.id.tvCompany)
    val tvCall: TextView = itemView.findViewById(R.id.tvCall)
    val tvEmail: TextView = itemView.findViewById(R.id.tvEmail)
    val tvAddress: TextView = itemView.findViewById(R.id.tvAddress)
    init {
      // If appData or its regular font is null, each view gets a null typeface.
      tvName.typeface = appData?.fontRegular
      tvCompany.typeface = appData?.fontRegular
      tvCall.typeface = appData?.fontRegular
      tvEmail.typeface = appData?.fontRegular
      tvAddress.typeface = appData?.fontRegular
    }
  }
}
