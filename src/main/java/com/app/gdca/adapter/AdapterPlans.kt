/*
 * Lists subscription plans, one row per Plans entry. Each row shows the plan's name, price,
 * billing frequency in months and an expandable description. Tapping Buy first stores the plan in
 * the activity's selectedPlan and then calls launchDropIn. Because of that order, the chosen plan
 * is already set when the activity's purchase step starts.
 */
package com.app.gdca.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import com.app.gdca.ActivitySubscription
import com.app.gdca.R
import com.app.gdca.model.AppData
import com.app.gdca.model.Plans
import com.ms.square.android.expandabletextview.ExpandableTextView
import java.util.ArrayList

class AdapterPlans(context: Context, activity: ActivitySubscription, alPlanList: ArrayList<Plans>) :
    RecyclerView.Adapter<AdapterPlans.MyViewHolder>() {
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rlMain = itemView.findViewById<View>(R.id.rlMain) as RelativeLayout
        val tvPlanName = (itemView.findViewById<View>(R.id.tvPlanName) as TextView).apply {
            typeface = appData?.fontRegular
        }
        val tvPlanPrice = (itemView.findViewById<View>(R.id.tvPlanPrice) as TextView).apply {
            typeface = appData?.fontRegular
        }
        val tvPlanDuration = (itemView.findViewById<View>(R.id.tvPlanDuration) as TextView).apply {
            typeface = appData?.fontRegular
        }
        val btnBuy = (itemView.findViewById<View>(R.id.btnBuy) as Button).apply {
            typeface = appData?.fontRegular
        }
        /**
         * The ExpandableTextView holder takes the description text (see onBindViewHolder).
         * expandable_text is its inner TextView, found here only so its font can be set.
         */
        val expand_text_view =
            itemView.findViewById<View>(R.id.expand_text_view) as ExpandableTextView

        val expandable_text =
            (itemView.findViewById<View>(R.id.expandable_text) as TextView).apply {
                typeface = appData?.fontRegular
            }
    }

    internal var activity: ActivitySubscription? = null
    internal var mcontext: Context? = null
    internal var appData: AppData? = AppData.getInstance(context)
    private var alPlanList: ArrayList<Plans>? = null

    init {
        this.activity = activity
        this.mcontext = context
        this.alPlanList = alPlanList
    }

    override fun getItemCount(): Int {
        return alPlanList!!.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.item_plans, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val plans = alPlanList!!.get(position)
        holder.tvPlanName.text = plans.name
        // The first "$" is literal and the second opens the template, so a price of 9.99 shows as
        // "$9.99".
        holder.tvPlanPrice.text = "$${plans.price}"
        // The unit is always the singular "Month", so a billingFrequency of 3 shows as "3 Month".
        holder.tvPlanDuration.text = "${plans.billingFrequency} Month"
        holder.expand_text_view.setText(plans.description)
        holder.btnBuy.setOnClickListener {
            (activity as ActivitySubscription).selectedPlan = plans
            (activity as ActivitySubscription).launchDropIn()
        }
        holder.rlMain.setOnClickListener {

        }
    }

}
