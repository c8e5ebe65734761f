/*
 * Shows the user's subscriptions and the available plans, and lets the user buy or cancel a
 * subscription through Braintree. onCreate prepares data and views and then, if a network is
 * available, starts three requests: the Braintree client token, the subscription details and the
 * plan list. Starting drop-in yields a payment nonce through onActivityResult, onResult or the
 * BraintreeFragment listener. Each of these goes through displayResult, which posts the nonce with
 * the plan id, and a successful purchase or cancellation reloads the details. Each request stores
 * its name in callAction and paymentNonce keeps the last nonce, so getRefreshedToken can replay a
 * rejected call with a new access token.
 */
package com.app.gdca

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.content.ContextCompat
import android.support.v7.app.ActionBar
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.TextView

import com.app.gdca.adapter.AdapterPlans
import com.app.gdca.fragments.FragmentSubscription
import com.app.gdca.model.Plans
import com.app.gdca.model.SubscriptionDetail
import com.app.gdca.model.UserData
import com.app.gdca.network.APIClient
import com.app.gdca.network.ApiInterface
import com.app.hy.util.NetWorkConnection
import com.braintreepayments.api.BraintreeFragment
import com.braintreepayments.api.PayPal
import com.braintreepayments.api.dropin.DropInRequest
import com.braintreepayments.api.dropin.DropInResult
import com.braintreepayments.api.exceptions.InvalidArgumentException
import com.braintreepayments.api.interfaces.BraintreeCancelListener
import com.braintreepayments.api.interfaces.BraintreeErrorListener
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener
import com.braintreepayments.api.models.ClientToken
import com.braintreepayments.api.models.GooglePaymentRequest
import com.braintreepayments.api.models.PaymentMethodNonce
import com.google.android.gms.wallet.WalletConstants
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.Locale

import kotlinx.android.synthetic.main.activity_subscription.*

import retrofit2.HttpException

/**
 * Implements the Braintree listener interfaces so BraintreeFragment and
 * DropInResult.fetchDropInResult report nonces, errors, cancels and earlier payment methods to
 * this activity. TokenCallBack is registered in onCreate so a refreshed access token is delivered
 * to getRefreshedToken.
 */
class ActivitySubscription : ActivityBase(),
        PaymentMethodNonceCreatedListener,
        BraintreeCancelListener,
        BraintreeErrorListener,
        DropInResult.DropInResultListener,
        TokenCallBack {

    /**
     * Current user, read in initData; the !! there throws if no current user is stored.
     */
    private lateinit var user: UserData
    /**
     * Stays empty until getBraintreeToken gets a 200 response; launchDropIn passes whatever value
     * it holds to DropInRequest.
     */
    private var braintreeToken = ""
    /**
     * Request code passed to startActivityForResult when the drop-in screen is opened.
     */
    private val DROP_IN_REQUEST = 100
    /**
     * Name of the most recently started request, set at the start of each API method and matched
     * case-insensitively in getRefreshedToken to pick the call to replay.
     */
    private var callAction = ""
    /**
     * Last nonce taken in displayResult, kept so a CustomerSubscription call rejected with 401 can
     * be resent without another payment step.
     */
    private var paymentNonce = ""

    /**
     * Plan that launchDropIn charges and that displayResult submits. initData sets it to a new
     * Plans(); a plan counts as chosen only when its id is not empty.
     */
    lateinit var selectedPlan: Plans

    /**
     * Every subscription from the last successful detail response, reversed in place when the list
     * is not empty.
     */
    private lateinit var alSubscription: ArrayList<SubscriptionDetail>
    /**
     * This same list instance is given to AdapterPlans in initUi, so getSubscriptionPlans fills it
     * in place rather than assigning a new list.
     */
    private lateinit var alPlanList: ArrayList<Plans>
    /**
     * Rebuilt on every successful detail load, because PagerAdapter can only append fragments.
     */
    private lateinit var adpSubscription: PagerAdapter
    private lateinit var adpPlans: AdapterPlans

    /**
     * Created with the client token. Its nonce, error and cancel callbacks reach this activity
     * through the listener interfaces it implements.
     */
    private var mBraintreeFragment: BraintreeFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription)

        setTokenCallBack(this)
        // initData must run before initUi: initUi hands alPlanList to AdapterPlans, and reading a
        // lateinit list before it is assigned throws.
        initData()
        initUi()

        // The three requests are started together. Each overwrites callAction, so the value that
        // remains belongs to the last one started.
        if (NetWorkConnection.isNetworkConnected(applicationContext)) {
            getBraintreeToken()
            getSubscriptionDetail()
            getSubscriptionPlans()
        } else {
            showOkAlertMessage(
                getString(R.string.txt_message),
                getString(R.string.txt_no_internet_connection), false
            )
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The slide transition is set after super.onBackPressed() so the closing activity uses
        // these animations.
        overridePendingTransition(R.anim.slide_in_from_left_to_right, R.anim.slide_out_from_left_to_right)
        finish()
    }

    override fun getRefreshedToken(result: String) {
        // The new token is stored first, because every replayed call builds its Bearer header from
        // libFile?.token.
        libFile?.setToken(result)

        // Retry the call that was rejected with 401
        when {
            // Any action other than the four named ones replays cancelSubscription. In this class
            // the only such value is CancelSubscription.
            callAction.equals("GetBraintreeToken", true) -> getBraintreeToken()
            callAction.equals("GetSubscriptionDetail", true) -> getSubscriptionDetail()
            callAction.equals("GetSubscriptionPlans", true) -> getSubscriptionPlans()
            // Resubmits with the stored paymentNonce and whatever plan is selected at the moment
            // the token arrives.
            callAction.equals("CustomerSubscription", true) -> customerSubscription(paymentNonce, selectedPlan.id)
            else -> cancelSubscription()
        }
    }

    override fun onResult(result: DropInResult?) {
        // A null paymentMethodType means no earlier payment method was returned, so nothing is
        // submitted; nor is anything bought before the user has picked a plan.
        if (result?.paymentMethodType != null && selectedPlan.id != "") {
            displayResult(result.paymentMethodNonce!!, result.deviceData)
        }
    }

    override fun onPaymentMethodNonceCreated(paymentMethodNonce: PaymentMethodNonce?) {
        displayResult(paymentMethodNonce, null)
    }

    override fun onError(error: Exception?) {
        // Hides the progress overlay, which the API methods show, before the generic failure alert
        // appears.
        rlAnimate.visibility = View.GONE
        showOkAlertMessage(getString(R.string.txt_failed), getString(R.string.txt_something_wrong), false)
    }

    override fun onCancel(requestCode: Int) {
        // A cancel from the Braintree fragment is reported to the user in the same way as an
        // error.
        onError(null)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only RESULT_OK is handled. A drop-in that is closed or cancelled returns another result
        // code and nothing is submitted.
        if (resultCode == RESULT_OK) {

            // The drop-in screen returns its DropInResult as a parcelable extra under
            // EXTRA_DROP_IN_RESULT. Its nonce and device data go to displayResult.
            val dropInResult: DropInResult? = data?.getParcelableExtra(DropInResult.EXTRA_DROP_IN_RESULT)

            displayResult(dropInResult?.paymentMethodNonce!!, dropInResult.deviceData)
        }
    }

    override fun initData() {
        super.initData()
        // A new, empty Plans keeps launchDropIn and onResult from charging anything until a plan
        // with an id is selected.
        selectedPlan = Plans()
        alSubscription = ArrayList()
        alPlanList = ArrayList()
        user = libFile?.getCurrentUser(applicationContext)!!

    }

    private fun initUi() {
        toolbar.navigationIcon = ContextCompat.getDrawable(applicationContext, R.mipmap.icon_header_back)
        setSupportActionBar(toolbar)
        supportActionBar?.title = ""
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME or ActionBar.DISPLAY_HOME_AS_UP)

        tvTitle.typeface = appData?.fontRegular
        tvTrialPeriod.typeface = appData?.fontMedium
        tvTrialNote.typeface = appData?.fontRegular

        // The wrapper is read here only for trialPeriodEnd. The !! throws if no wrapper is stored.
        val userWrapper = libFile?.getCurrentUserWrapper(applicationContext)!!

        // The trial card is shown only when trialPeriodEnd is neither null nor empty. Its value is
        // inserted into txt_trial_period_msg through String.format.
        if (userWrapper.trialPeriodEnd != null && userWrapper.trialPeriodEnd != "") {
            cardTrialPeriod.visibility = View.VISIBLE
            tvTrialNote.text = String.format(getString(R.string.txt_trial_period_msg), userWrapper.trialPeriodEnd)
        } else {
            cardTrialPeriod.visibility = View.GONE
        }

        rvPlans.layoutManager = LinearLayoutManager(applicationContext)
        // The adapter gets a reference to this activity as well as the list.
        adpPlans = AdapterPlans(applicationContext, this, alPlanList)
        rvPlans.adapter = adpPlans

        btnCancelSubscription.typeface = appData?.fontRegular

        btnCancelSubscription.setOnClickListener {
            showCancelSubscriptionDialog()
        }

    }

    private fun showCancelSubscriptionDialog() {
        val size = resources.displayMetrics
        val width = size.widthPixels
        val height = size.heightPixels

        // Builds a confirmation dialog from item_dialog_approval. Only the Yes button goes on to
        // cancel the subscription.
        val dialog = Dialog(this, R.style.ApprovalDialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        // Touching outside does not dismiss the dialog, so the user has to choose Cancel or Yes.
        dialog.setCanceledOnTouchOutside(false)
        dialog.setContentView(R.layout.item_dialog_approval)

        val tvTitleMsg = dialog.findViewById<View>(R.id.tvTitleMsg) as TextView
        tvTitleMsg.typeface = appData?.fontRegular
        tvTitleMsg.text = getString(R.string.txt_cancel_subscription) + "?"

        val tvTitleSubMsg = dialog.findViewById<View>(R.id.tvTitleSubMsg) as TextView
        tvTitleSubMsg.typeface = appData?.fontRegular

        val btnCancel = dialog.findViewById<View>(R.id.btnCancel) as Button
        btnCancel.typeface = appData?.fontRegular

        btnCancel.setOnClickListener { dialog.cancel() }

        val btnYes = dialog.findViewById<View>(R.id.btnYes) as Button
        btnYes.typeface = appData?.fontRegular

        btnYes.setOnClickListener {
            // The dialog is closed before the request starts, so the progress overlay is not
            // hidden behind it.
            dialog.cancel()
            cancelSubscription()
        }

        dialog.show()
    }

    fun launchDropIn() {
        // Returns without opening drop-in when no plan with an id is selected.
        if (selectedPlan.id == "")
            return
        // The same price string is used for the drop-in amount, the Google Pay total and the
        // Android Pay cart. For example, a price of 9.99 appears as "9.99" in all three.
        val dropInRequest = DropInRequest()
            .clientToken(braintreeToken)
            .amount(selectedPlan.price.toString())
            .requestThreeDSecureVerification(false)
            .collectDeviceData(false)
            .googlePaymentRequest(getGooglePaymentRequest())
            .maskCardNumber(true)
            .maskSecurityCode(true)
            .androidPayCart(getAndroidPayCart())
            .androidPayShippingAddressRequired(false)
            .androidPayPhoneNumberRequired(false)
            .androidPayAllowedCountriesForShipping(Locale.US.country)
        dropInRequest.paypalAdditionalScopes(listOf(PayPal.SCOPE_ADDRESS))

        // The result comes back in onActivityResult.
        startActivityForResult(dropInRequest.getIntent(this), DROP_IN_REQUEST)
    }

    /**
     * Google Pay request whose final total and currency come from the selected plan, and which
     * also asks for the payer's email.
     */
    private fun getGooglePaymentRequest(): GooglePaymentRequest {
        return GooglePaymentRequest()
            .transactionInfo(
                com.google.android.gms.wallet.TransactionInfo.newBuilder()
                    .setTotalPrice(selectedPlan.price.toString())
                    .setCurrencyCode(selectedPlan.currencyIsoCode)
                    .setTotalPriceStatus(WalletConstants.TOTAL_PRICE_STATUS_FINAL)
                    .build()
            )
            .emailRequired(true)
    }

    /**
     * Cart with one line item of quantity "1", where the unit price and the line total both equal
     * the plan price, so the line total matches the cart total.
     */
    private fun getAndroidPayCart(): com.google.android.gms.wallet.Cart {
        return com.google.android.gms.wallet.Cart.newBuilder()
            .setCurrencyCode(selectedPlan.currencyIsoCode)
            .setTotalPrice(selectedPlan.price.toString())
            .addLineItem(
                com.google.android.gms.wallet.LineItem.newBuilder()
                    .setCurrencyCode(selectedPlan.currencyIsoCode)
                    .setDescription(selectedPlan.name)
                    .setQuantity("1")
                    .setUnitPrice(selectedPlan.price.toString())
                    .setTotalPrice(selectedPlan.price.toString())
                    .build()
            )
            .build()
    }

    /**
     * Every nonce path goes through here. The nonce is stored in paymentNonce before the request
     * is sent, so getRefreshedToken can resend it after a 401.
     */
    private fun displayResult(paymentMethodNonce: PaymentMethodNonce?, deviceData: String?) {
        // Logs only whether a nonce is present (true or false), not the nonce itself.
        Log.v("IDM", "PAYMENT NONCE RECEIVED : " + (paymentMethodNonce?.nonce != null))
        paymentNonce = paymentMethodNonce?.nonce!!
        customerSubscription(paymentMethodNonce.nonce, selectedPlan.id)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The home arrow enabled in initUi through DISPLAY_HOME_AS_UP goes through onBackPressed,
        // so it uses the same slide-out animation.
        if (item != null && item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun getBraintreeToken() {
        rlAnimate.visibility = View.VISIBLE
        callAction = "GetBraintreeToken"

        // Each API method builds its own Retrofit service from APIClient. The stream runs on the
        // io scheduler and delivers to the main thread, so the callbacks can change views; in
        // RxJava, subscribeOn applies wherever it appears in the chain.
        val apiInterface = APIClient.getClient().create(ApiInterface::class.java)

        apiInterface.getBraintreeToken(
            "Bearer " + libFile?.token
        )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({
                rlAnimate.visibility = View.GONE
                Log.v("IDM", "BRAINTREE TOKEN RESPONSE : " + it["status_code"])

                // status_code is a field in the JSON body. HTTP-level failures such as 401 reach
                // the error lambda as HttpException, while a body with a code other than 200 shows
                // the server's message.
                if (it["status_code"].asInt == 200) {

                    braintreeToken = it["token"].asString

                    try {
                        // BraintreeFragment.newInstance attaches to this activity and throws
                        // InvalidArgumentException for an authorization it cannot use. That
                        // exception, or one from ClientToken.fromString, is caught and only
                        // printed.
                        mBraintreeFragment = BraintreeFragment.newInstance(this, braintreeToken)

                        if (ClientToken.fromString(braintreeToken) is ClientToken) {
                            // Asks Braintree for the user's earlier payment method. The answer
                            // arrives in onResult, which submits it only if a plan is already
                            // selected.
                            DropInResult.fetchDropInResult(this, braintreeToken, this)
                        }
                    } catch (e: InvalidArgumentException) {
                        e.printStackTrace()
                    }
                } else {
                    showOkAlertMessage(
                        getString(R.string.txt_failed),
                        it["message"].asString, true
                    )
                }
            }) {
                // On a 401 the overlay stays visible while refreshToken runs; callAction still
                // names this request, so it can be replayed. Any other error hides the overlay and
                // shows a generic alert.
                if ((it as? HttpException)?.code() == 401) {
                    rlAnimate.visibility = View.VISIBLE
                    refreshToken()
                } else {
                    rlAnimate.visibility = View.GONE
                    showOkAlertMessage(
                        getString(R.string.txt_failed),
                        getString(R.string.txt_something_wrong), false
                    )
                }

                it.printStackTrace()
                Log.v("IDM", "BRAINTREE TOKEN RESPONSE FAILED : " + it.localizedMessage)
            }
    }

    private fun getSubscriptionDetail() {
        rlAnimate.visibility = View.VISIBLE
        callAction = "GetSubscriptionDetail"

        val apiInterface = APIClient.getClient().create(ApiInterface::class.java)

        apiInterface.getSubscriptionDetail(
            "Bearer " + libFile?.token
        )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({
                rlAnimate.visibility = View.GONE
                Log.v("IDM", "SUBSCRIPTION DETAIL RESPONSE : " + it.toString())

                if (it["status_code"].asInt == 200) {
                    // Replaces the list contents with the SubscriptionDetails array, parsed by
                    // Gson into SubscriptionDetail objects.
                    alSubscription.clear()
                    alSubscription.addAll(
                        Gson().fromJson(
                            it["SubscriptionDetails"].asJsonArray.toString(),
                            object : TypeToken<ArrayList<SubscriptionDetail>>() {}.type
                        )
                    )
                    // With no subscriptions, only the cancel button is hidden; the pager and
                    // indicator keep their current visibility.
                    if (alSubscription.size == 0) {
                        btnCancelSubscription.visibility = View.GONE
                    } else {
                        // The list is reversed before filtering, so the pager shows subscriptions
                        // in the reverse of the server's order. Items with status Canceled, in any
                        // letter case, get no page.
                        alSubscription.reverse()
                        val alNewList = ArrayList<SubscriptionDetail>()
                        alSubscription.forEach { subscription ->
                            if (!subscription.status.equals("Canceled", true)) {
                                alNewList.add(subscription)
                            }
                        }

                        // Pager and indicator are made visible only when at least one subscription
                        // is not canceled.
                        if (alNewList.size > 0) {
                            vpSubscription.visibility = View.VISIBLE
                            indicator.visibility = View.VISIBLE
                        }

                        if (supportFragmentManager != null)
                            supportFragmentManager.fragments.clear()

                        adpSubscription = PagerAdapter(supportFragmentManager)
                        // Set once any non-canceled subscription has status Pending.
                        var pendingSubscription = false
                        alNewList.forEach {
                            if (it.status.equals("Pending", true) && !pendingSubscription)
                                pendingSubscription = true

                            adpSubscription.addFragment(FragmentSubscription.createInstance(it))
                        }
                        vpSubscription.adapter = adpSubscription
                        indicator.setViewPager(vpSubscription)

                        // Example: [Active, Canceled] from the server gives one Active page, but
                        // alSubscription.size is 2, so the button is hidden. A single Active
                        // subscription with neverExpires shows the button, and any Pending one
                        // also shows it.
                        if (pendingSubscription) {
                            btnCancelSubscription.visibility = View.VISIBLE
                        } else if (alSubscription.size == 1 && alSubscription[0].status.equals("Active", true)) {
                            if (alSubscription[0].neverExpires)
                                btnCancelSubscription.visibility = View.VISIBLE
                            else
                                btnCancelSubscription.visibility = View.GONE
                        } else {
                            btnCancelSubscription.visibility = View.GONE
                        }
                    }
                } else {
                    // A body-level failure hides the pager and indicator, and the server's message
                    // is shown.
                    vpSubscription.visibility = View.GONE
                    indicator.visibility = View.GONE

                    showOkAlertMessage(
                        getString(R.string.txt_failed),
                        it["message"].asString, true
                    )
                }
            }) {
                if ((it as? HttpException)?.code() == 401) {
                    rlAnimate.visibility = View.VISIBLE
                    refreshToken()
                } else {
                    // Errors other than 401 hide the overlay and the pager but show no alert.
                    rlAnimate.visibility = View.GONE
                    vpSubscription.visibility = View.GONE
                    indicator.visibility = View.GONE
                }

                it.printStackTrace()
                Log.v("IDM", "SUBSCRIPTION DETAIL RESPONSE FAILED : " + it.localizedMessage)
            }
    }

    private fun getSubscriptionPlans() {
        rlAnimate.visibility = View.VISIBLE
        callAction = "GetSubscriptionPlans"

        val apiInterface = APIClient.getClient().create(ApiInterface::class.java)

        apiInterface.getSubscriptionPlans(
            "Bearer " + libFile?.token
        )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({
                rlAnimate.visibility = View.GONE
                Log.v("IDM", "SUBSCRIPTION PLAN RESPONSE : " + it.toString())

                if (it["status_code"].asInt == 200) {
                    // Replaces the shared list in place, from the PlanDetails array parsed by
                    // Gson.
                    alPlanList.clear()
                    alPlanList.addAll(
                        Gson().fromJson(
                            it["PlanDetails"].asJsonArray.toString(),
                            object : TypeToken<ArrayList<Plans>>() {}.type
                        )
                    )
                    // After the list is filled, runLayoutAnimation is called on the plan list.
                    runLayoutAnimation(rvPlans)
                } else {
                    showOkAlertMessage(
                        getString(R.string.txt_failed),
                        it["message"].asString, true
                    )
                }
            }) {
                if ((it as? HttpException)?.code() == 401) {
                    rlAnimate.visibility = View.VISIBLE
                    refreshToken()
                } else {
                    rlAnimate.visibility = View.GONE
                    showOkAlertMessage(
                        getString(R.string.txt_failed),
                        getString(R.string.txt_something_wrong), false
                    )
                }

                it.printStackTrace()
                Log.v("IDM", "SUBSCRIPTION PLAN RESPONSE FAILED : " + it.localizedMessage)
            }
    }

    /**
     * Sends the plan id and the nonce with the Bearer token.
     */
    private fun customerSubscription(nonce: String, planId: String) {
        rlAnimate.visibility = View.VISIBLE
        callAction = "CustomerSubscription"

        val apiInterface = APIClient.getClient().create(ApiInterface::class.java)

        apiInterface.customerSubscription(
            "Bearer " + libFile?.token,
            planId,
            nonce
        )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({
                rlAnimate.visibility = View.GONE
                Log.v("IDM", "CUSTOMER SUBSCRIPTION RESPONSE : " + it.toString())

                if (it["status_code"].asInt == 200) {
                    // Reloads the details so the pager and cancel button reflect the new
                    // subscription.
                    getSubscriptionDetail()
                } else {
                    showOkAlertMessage(
                        getString(R.string.txt_failed),
                        it["message"].asString, true
                    )
                }
            }) {
                if ((it as? HttpException)?.code() == 401) {
                    rlAnimate.visibility = View.VISIBLE
                    refreshToken()
                } else {
                    rlAnimate.visibility = View.GONE
                    showOkAlertMessage(
                        getString(R.string.txt_failed),
                        getString(R.string.txt_something_wrong), false
                    )
                }

                it.printStackTrace()
                Log.v("IDM", "CUSTOMER SUBSCRIPTION RESPONSE FAILED : " + it.localizedMessage)
            }
    }

    /**
     * Takes no subscription id; only the Bearer token is sent.
     */
    private fun cancelSubscription() {
        rlAnimate.visibility = View.VISIBLE
        callAction = "CancelSubscription"

        val apiInterface = APIClient.getClient().create(ApiInterface::class.java)

        apiInterface.cancelSubscription(
            "Bearer " + libFile?.token
        )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({
                rlAnimate.visibility = View.GONE
                Log.v("IDM", "CANCEL SUBSCRIPTION RESPONSE : " + it.toString())

                if (it["status_code"].asInt == 200) {
                    // Reloads the details so the canceled subscription drops out of the pager and
                    // the button visibility is recalculated.
                    getSubscriptionDetail()
                } else {
                    showOkAlertMessage(
                        getString(R.string.txt_failed),
                        it["message"].asString, true
                    )
                }
            }) {
                if ((it as? HttpException)?.code() == 401) {
                    rlAnimate.visibility = View.VISIBLE
                    refreshToken()
                } else {
                    rlAnimate.visibility = View.GONE
                    showOkAlertMessage(
                        getString(R.string.txt_failed),
                        getString(R.string.txt_something_wrong), false
                    )
                }

                it.printStackTrace()
                Log.v("IDM", "CANCEL SUBSCRIPTION RESPONSE FAILED : " + it.localizedMessage)
            }
    }

    /**
     * Holds fragments in the order they were added and returns the stored instance for each
     * position.
     */
    class PagerAdapter(fragmentManager: FragmentManager) : FragmentStatePagerAdapter(fragmentManager) {
        private var fragmentList = ArrayList<Fragment>()

        /**
         * The page count always equals the number of fragments added so far.
         */
        override fun getCount(): Int = fragmentList.size

        fun addFragment(fragment: Fragment) {
            fragmentList.add(fragment)
        }

        override fun getItem(position: Int): Fragment {
            return fragmentList[position]
        }

        // Forces the pager to recreate its pages whenever the data set changes
        override fun getItemPosition(item: Any): Int {
            return POSITION_NONE
        }
    }
}
