/*
 * Shows the details of one subscription plan, passed in as a serialized argument. createInstance
 * puts the SubscriptionDetail into the fragment's arguments, and initData reads it back under the
 * same key. initUi then binds the plan name, price, status, description and two date fields. The
 * subscription status decides which dates are shown. Because the views read the lateinit
 * subscription, initData has to run before initUi.
 */
package com.app.gdca.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.app.gdca.R
import com.app.gdca.model.SubscriptionDetail

class FragmentSubscription : FragmentBase() {

    private lateinit var subscription: SubscriptionDetail
    private lateinit var tvPlanName: TextView
    private lateinit var tvPlanPrice: TextView
    private lateinit var tvStatus: TextView
    private lateinit var tvStartDate: TextView
    private lateinit var tvEndDate: TextView
    private lateinit var tvDescription: TextView

    companion object {
        fun createInstance(subscription: SubscriptionDetail): FragmentSubscription {
            val fragment = FragmentSubscription()

            val args = Bundle()
            // This key has to match the one initData reads, or the cast there fails.
            args.putSerializable("SUBSCRIPTION", subscription)
            fragment.arguments = args

            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        layoutView = inflater.inflate(R.layout.fragment_subscription, null)

        // Order matters: initUi reads subscription, and that lateinit property throws if it was
        // never set.
        initData()
        initUi()

        return layoutView
    }

    override fun initData() {
        super.initData()

        subscription = SubscriptionDetail()

        // If arguments are missing or hold no SubscriptionDetail under this key, the cast throws,
        // because null cannot be cast to the non-null type.
        subscription = arguments?.getSerializable("SUBSCRIPTION") as SubscriptionDetail

        Log.v(
            "IDM",
            "SubscriptionDetails FRAG : " + subscription.planDetail.name + " ::  " + subscription.status
        )
    }

    private fun initUi() {

        tvPlanName = layoutView?.findViewById(R.id.tvPlanName) as TextView
        tvPlanName.typeface = appData?.fontRegular
        tvPlanName.text = subscription.planDetail.name

        tvPlanPrice = layoutView?.findViewById(R.id.tvPlanPrice) as TextView
        tvPlanPrice.typeface = appData?.fontRegular
        // Shown as the currency code, a space, then the price, for example "USD 9.99".
        tvPlanPrice.text = subscription.planDetail.currencyIsoCode+" "+subscription.planDetail.price

        tvStatus = layoutView?.findViewById(R.id.tvStatus) as TextView
        tvStatus.typeface = appData?.fontRegular
        tvStatus.text = subscription.status

        tvStartDate = layoutView?.findViewById(R.id.tvStartDate) as TextView
        tvStartDate.typeface = appData?.fontRegular

        tvEndDate = layoutView?.findViewById(R.id.tvEndDate) as TextView
        tvEndDate.typeface = appData?.fontRegular

        // Status is compared ignoring case, so "ACTIVE" also matches. Any other status leaves both
        // date views with whatever text the layout gives them.
        if (subscription.status.equals("Pending", true)) {
            tvStartDate.text = subscription.firstBillingDate
            tvEndDate.text = "- NA -"
        } else if (subscription.status.equals("Canceled", true)) {
            tvStartDate.text = "- NA -"
            tvEndDate.text = "- NA -"
        } else if (subscription.status.equals("Active", true)) {
            tvStartDate.text = subscription.billingPeriodStartDate
            tvEndDate.text = subscription.nextBillingDate
        }

        tvDescription = layoutView?.findViewById(R.id.tvDescription) as TextView
        tvDescription.typeface = appData?.fontRegular
        tvDescription.text = subscription.planDetail.description
    }
}
