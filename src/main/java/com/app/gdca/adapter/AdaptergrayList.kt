/*
 * Lists GrayList entries in a RecyclerView, each row showing a type icon, name, phone, email and
 * address in the regular typeface from AppData. The constructor keeps the caller's list as the
 * displayed list and takes a one-time snapshot copy of it. filter clears the displayed list and
 * refills it from the snapshot with the entries whose name contains the query. It then calls
 * notifyDataSetChanged so that getItemCount and onBindViewHolder read the new contents.
 */
package com.app.gdca.adapter

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.app.gdca.ActivityGrayList
import com.app.gdca.R
import com.app.gdca.model.AppData
import com.app.gdca.model.GrayList
import com.app.gdca.util.Utils
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import java.util.ArrayList
import java.util.Locale

class AdaptergrayList(context: Context, activity: ActivityGrayList, alGrayList: ArrayList<GrayList>) : RecyclerView.Adapter<AdaptergrayList.MyViewHolder>() {

    internal var activity: ActivityGrayList? = null
    internal var mcontext: Context? = null
    internal var appData: AppData? = null
    /**
     * This is the same object the caller passed, so filtering also changes the caller's list.
     */
    private var alGrayList: ArrayList<GrayList>? = null
    internal var requestOptions: RequestOptions? = null
    // unfiltered copy of the items, used by filter()
    private var alGrayListCopy: ArrayList<GrayList>? = null

    init {
        this.activity = activity
        this.mcontext = context
        appData = AppData.getInstance(mcontext!!)
        this.alGrayList = alGrayList
        this.requestOptions = RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).skipMemoryCache(true).placeholder(R.drawable.icon_no_image)
        this.alGrayListCopy = ArrayList()
        // The snapshot is filled only here, so entries added to the caller's list later will not
        // reappear after a filter.
        this.alGrayListCopy!!.addAll(alGrayList)
    }


    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rlMain: RelativeLayout
        val ivUserImg: ImageView
        val tvName: TextView
        val tvCall: TextView
        val tvEmail: TextView
        val tvAddress: TextView

        init {
            rlMain = view.findViewById(R.id.rlMain)
            ivUserImg = view.findViewById(R.id.ivUserImg)
            tvName = view.findViewById(R.id.tvName)
            tvName.typeface = appData?.fontRegular

            tvCall = view.findViewById(R.id.tvCall)
            tvCall.typeface = appData?.fontRegular

            tvEmail = view.findViewById(R.id.tvEmail)
            tvEmail.typeface = appData?.fontRegular

            tvAddress = view.findViewById(R.id.tvAddress)
            tvAddress.typeface = appData?.fontRegular
        }
    }

    override fun getItemCount(): Int {
        return alGrayList!!.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_gray_list, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val entry = alGrayList!![position]

        // The type is compared ignoring case, so "company" and "COMPANY" both get the company
        // icon. Any type other than company or person sets no drawable, so a recycled holder keeps
        // the icon from the entry it showed before.
        if (entry.type.equals("Company", ignoreCase = true)) {
            holder.ivUserImg.setImageDrawable(ContextCompat.getDrawable(mcontext!!, R.drawable.icon_company))
        } else if (entry.type.equals("Person", ignoreCase = true)) {
            holder.ivUserImg.setImageDrawable(ContextCompat.getDrawable(mcontext!!, R.drawable.icon_person))
        }

        holder.tvName.text = entry.name

        holder.tvCall.text = entry.phone
        // The cast succeeds only when the TextView stores its text as a Spannable; otherwise it
        // throws ClassCastException. The same applies to the email line below.
        Utils.removeUnderlines(holder.tvCall.text as Spannable)

        holder.tvEmail.text = entry.email
        Utils.removeUnderlines(holder.tvEmail.text as Spannable)

        holder.tvAddress.text = entry.address

        holder.rlMain.setOnClickListener {

        }
    }

    fun filter(charText: String) {
        // An empty query restores every snapshot entry. The query "HARBOR" becomes "harbor" and
        // keeps an entry named "Blue Harbor Ltd", because its lowercased name contains it.
        val query = charText.toLowerCase(Locale.getDefault())
        alGrayList?.clear()
        if (query.isEmpty()) {
            alGrayList?.addAll(alGrayListCopy!!)
        } else {
            for (entry in alGrayListCopy!!) {
                // An entry with a null name makes the !! throw NullPointerException instead of
                // being skipped.
                if (entry.name?.toLowerCase(Locale.getDefault())?.contains(query)!!) {
                    alGrayList?.add(entry)
                } else if (entry.name?.toLowerCase(Locale.getDefault())?.contains(query)!!) {
                    alGrayList?.add(entry)
                }
            }
        }
        notifyDataSetChanged()
    }
}
