/*
 * Shows Tutorial items as rows in a RecyclerView, each row showing the item's title and opening
 * its videoUrl through an ACTION_VIEW intent when tapped. The constructor keeps the caller's list
 * as the displayed list and also takes a separate snapshot of it. filter rebuilds the displayed
 * list from that snapshot and calls notifyDataSetChanged, after which getItemCount and
 * onBindViewHolder read the new contents.
 */
package com.app.gdca.adapter

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.app.gdca.ActivityTutorial
import com.app.gdca.R
import com.app.gdca.model.AppData
import com.app.gdca.model.Tutorial

import java.util.ArrayList
import java.util.Locale

class AdapterTutorial(context: Context, activity: ActivityTutorial, alTutorial: ArrayList<Tutorial>) : RecyclerView.Adapter<AdapterTutorial.MyViewHolder>() {

    internal var activity: ActivityTutorial? = null
    internal var mcontext: Context? = null
    internal var appData: AppData? = null
    internal var alTutorial: ArrayList<Tutorial>? = null
    // unfiltered copy of the items, used by filter()
    private var alTutorialCopy: ArrayList<Tutorial>? = null


    init {
        this.activity = activity
        this.mcontext = context
        appData = AppData.getInstance(mcontext!!)
        // The caller's list itself is kept, not copied, so filter's clear and add change that list
        // as well.
        this.alTutorial = alTutorial
        this.alTutorialCopy = ArrayList()
        // The snapshot is taken only once, so items added to the caller's list afterwards are lost
        // the next time filter runs.
        this.alTutorialCopy!!.addAll(alTutorial)
    }


    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val llMain: LinearLayout
        val tvName: TextView
        val tvDialCode: TextView

        init {
            llMain = view.findViewById(R.id.llMain)
            tvName = view.findViewById(R.id.tvName)
            tvName.typeface = appData?.fontRegular
            tvDialCode = view.findViewById(R.id.tvDialCode)
            tvDialCode.typeface = appData?.fontRegular
            // The second text view is hidden, so only the title is visible in each row.
            tvDialCode.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int {
        return alTutorial!!.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_country_list, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val tutorial = alTutorial!![position]

        holder.tvName.text = tutorial.title

        holder.llMain.setOnClickListener {
            // A new listener is set on every bind, so a recycled row always opens the tutorial now
            // at its position.
            activity?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(tutorial.videoUrl)))
        }
    }

    fun filter(charText: String) {
        // Matching ignores case: the query "Intro" becomes "intro", which is found in
        // "introduction to kotlin", the lowercased form of the title "Introduction to Kotlin".
        val query = charText.toLowerCase(Locale.getDefault())
        alTutorial?.clear()
        if (query.isEmpty()) {
            alTutorial?.addAll(alTutorialCopy!!)
        } else {
            for (tutorial in alTutorialCopy!!) {
                // A null title makes the !! throw NullPointerException rather than skip the item.
                if (tutorial.title?.toLowerCase(Locale.getDefault())?.contains(query)!!) {
                    alTutorial?.add(tutorial)
                } else if (tutorial.title?.toLowerCase(Locale.getDefault())?.contains(query)!!) {
                    alTutorial?.add(tutorial)
                }
            }
        }
        notifyDataSetChanged()
    }
}
