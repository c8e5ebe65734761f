/*
 * Holds a subscription's billing state as Gson maps it from camelCase JSON keys, with the plan
 * nested under PlanDetail; dates, amounts and cycle counts stay unparsed strings.
 */
package com.app.gdca.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class SubscriptionDetail : Serializable {
    @SerializedName("id")
    var id: String = ""
    @SerializedName("planId")
    var planId: String = ""
    @SerializedName("status")
    var status: String = ""
    /**
     * Only this billing field is numeric; if the key is absent it stays 0, which is not a day of
     * the month.
     */
    @SerializedName("billingDayOfMonth")
    var billingDayOfMonth: Int = 0
    @SerializedName("billingPeriodStartDate")
    var billingPeriodStartDate: String = ""
    @SerializedName("currentBillingCycle")
    var currentBillingCycle: String = ""
    @SerializedName("numberOfBillingCycles")
    var numberOfBillingCycles: String = ""
    @SerializedName("firstBillingDate")
    var firstBillingDate: String = ""
    @SerializedName("neverExpires")
    var neverExpires: Boolean = false
    @SerializedName("trialPeriod")
    var trialPeriod: Boolean = false
    @SerializedName("nextBillAmount")
    var nextBillAmount: String = ""
    @SerializedName("nextBillingPeriodAmount")
    var nextBillingPeriodAmount: String = ""
    @SerializedName("nextBillingDate")
    var nextBillingDate: String = ""
    @SerializedName("price")
    var price: String = ""
    @SerializedName("createdAt")
    var createdAt: String = ""
    @SerializedName("updatedAt")
    var updatedAt: String = ""
    /**
     * The capitalised key must match the JSON exactly, and Plans must also be Serializable for
     * this object to serialize.
     */
    @SerializedName("PlanDetail")
    var planDetail: Plans = Plans()


}
