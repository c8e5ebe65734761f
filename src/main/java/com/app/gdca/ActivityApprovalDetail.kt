/*
 * Shows one approval record passed in through the launching intent as a profile screen and lets
 * the reviewer approve, reject or mark it not sure. onCreate reads the record in initData before
 * initUi binds views to it. Each decision button stores its choice in decision and opens a
 * confirmation dialog. On confirmation, actionRequest turns the choice into a status string and
 * posts it. A 401 error calls refreshToken, and getRefreshedToken, the TokenCallBack registered in
 * onCreate, stores the new token and calls actionRequest again. A successful reply sets RESULT_OK
 * and goes back.
 */
package com.app.gdca

import android.animation.AnimatorInflater
import android.animation.AnimatorSet
import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.v4.content.ContextCompat
import android.support.v7.app.ActionBar
import android.util.Log
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.TextView

import com.app.gdca.model.UserApprovals
import com.app.gdca.network.APIClient
import com.app.gdca.network.ApiInterface
import com.app.gdca.util.Utils
import com.bumptech.glide.Glide

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_approval_detail.*

import retrofit2.HttpException

/**
 * Implements TokenCallBack so the base class can hand a refreshed token back to this screen and
 * have the pending decision sent again.
 */
class ActivityApprovalDetail : ActivityBase(), TokenCallBack {

    /**
     * Set once in initData from the intent extra; initUi, setProducts and actionRequest all read
     * it, so it must be set before any of them run.
     */
    private lateinit var userApproval : UserApprovals
    /**
     * Loaded once in initUi and reused for every flip; its target is reassigned to whichever card
     * face is showing before each start.
     */
    private var mSetRightOut: AnimatorSet? = null
    /**
     * Paired with mSetRightOut; on each flip it animates the face being revealed.
     */
    private var mSetLeftIn: AnimatorSet? = null
    /**
     * Tells which face of the company card is currently showing, so the next tap knows which face
     * to animate out and which to animate in.
     */
    private var mIsBackVisible = false
    /**
     * Written by one of the three decision buttons just before showApprovalDialog;
     * setButtonStateToNormal and actionRequest read it afterwards, so neither may run before a
     * button has been tapped.
     */
    private lateinit var decision : String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_approval_detail)
        // Registers this activity so getRefreshedToken receives the new token after a 401 error.
        setTokenCallBack(this)
        initData()
        // Must follow initData, because every view bound here reads userApproval.
        initUi()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // On API 21 and lower, this branch also applies the left-to-right slide and calls finish
        // after the default back handling.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            overridePendingTransition(
                R.anim.slide_in_from_left_to_right,
                R.anim.slide_out_from_left_to_right
            )
            finish()
        }
    }

    override fun initData() {
        super.initData()
        // The non-null cast throws if the extra is missing or is not a UserApprovals, so any
        // caller must put the record under this exact key.
        userApproval = intent.getSerializableExtra("USER_APPROVAL") as UserApprovals
    }

    private fun initUi(){
        collapsing_toolbar.setContentScrimColor(
            ContextCompat.getColor(
                applicationContext,
                R.color.colorPrimary
            )
        )
        collapsing_toolbar.setCollapsedTitleTypeface(appData?.fontRegular)
        collapsing_toolbar.setCollapsedTitleTextColor(Color.WHITE)

        appBarLayout.addOnOffsetChangedListener(object: AppBarLayout.OnOffsetChangedListener{

            // Starts true so that the first offset change short of full collapse blanks the title
            // once.
            internal var isShow = true

            // Holds -1 until the first callback, which caches totalScrollRange for all later
            // comparisons.
            internal var scrollRange = -1

            override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.totalScrollRange
                }
                // Fully collapsed when the offset equals minus the range. For example, a range of
                // 400 with a verticalOffset of -400 gives 0, so the toolbar shows the user's name.
                // Any other offset blanks the title only if it is not already blank.
                if (scrollRange + verticalOffset == 0) {
                    collapsing_toolbar.title = userApproval.name
                    isShow = true
                } else if (isShow) {
                    collapsing_toolbar.title = " "
                    isShow = false
                }
            }
        })

        toolbar.navigationIcon = ContextCompat.getDrawable(applicationContext, R.mipmap.icon_header_back)
        // The action bar title is cleared so that only the collapsing toolbar title logic above
        // controls what text is shown.
        setSupportActionBar(toolbar)
        supportActionBar?.title = ""
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP or ActionBar.DISPLAY_SHOW_HOME)

        // requestOptionsCircle and requestOptions come from the base activity; the !! throws if
        // either is still null when this runs.
        Glide.with(applicationContext)
            .asBitmap()
            .load(AppConstants.URL_BASE_IMAGE + userApproval.profilePicture)
            .apply(requestOptionsCircle!!)
            .into(ivUserImg)

        Glide.with(applicationContext)
            .asBitmap()
            .load(AppConstants.URL_BASE_IMAGE + userApproval.businessCardPic)
            .apply(requestOptions!!)
            .into(ivCardImage)

        tvName.typeface = appData?.fontMedium
        tvName.text = userApproval.name

        tvCity.typeface = appData?.fontLight
        // Joins two fields with a comma and space. For example, country "A" and region "B" show as
        // "A, B".
        tvCity.text = "${userApproval.country}, ${userApproval.region}"

        tvAbout.typeface = appData?.fontRegular

        tvAboutVal.typeface = appData?.fontRegular
        tvAboutVal.text = userApproval.description

        tvCompanyName.typeface = appData?.fontRegular
        tvCompanyName.text = userApproval.company

        tvCompanyAddress.typeface = appData?.fontRegular
        tvCompanyAddress.text = userApproval.address

        tvReference1.typeface = appData?.fontRegular
        tvReference1Val.typeface = appData?.fontRegular

        tvReference2.typeface = appData?.fontRegular
        tvReference2Val.typeface = appData?.fontRegular

        tvReference3.typeface = appData?.fontRegular
        tvReference3Val.typeface = appData?.fontRegular

        // There are three fixed reference slots. Slot n is filled only when the list has more than
        // n-1 entries; otherwise its label, value and phone views are all hidden. With two
        // references, slots 1 and 2 are filled and slot 3 is gone. Entries beyond the third are
        // never shown.
        if(userApproval.aluserReference.size > 0) {
            tvReference1Val.text = "${userApproval.aluserReference[0].name}\n${userApproval.aluserReference[0].companyName}"
            tvReference1Phone.text = userApproval.aluserReference[0].phone

            // Tapping the phone number passes it to Utils.loadCall. The list index is read again
            // at tap time.
            tvReference1Phone.setOnClickListener { Utils.loadCall(applicationContext, userApproval.aluserReference[0].phone) }
        }
        else {
            tvReference1.visibility = View.GONE
            tvReference1Val.visibility = View.GONE
            tvReference1Phone.visibility = View.GONE
        }

        if(userApproval.aluserReference.size > 1) {
            tvReference2Val.text = "${userApproval.aluserReference[1].name}\n${userApproval.aluserReference[1].companyName}"
            tvReference2Phone.text = userApproval.aluserReference[1].phone

            tvReference2Phone.setOnClickListener { Utils.loadCall(applicationContext, userApproval.aluserReference[1].phone) }
        }
        else {
            tvReference2.visibility = View.GONE
            tvReference2Val.visibility = View.GONE
            tvReference2Phone.visibility = View.GONE
        }

        if(userApproval.aluserReference.size > 2) {
            tvReference3Val.text = "${userApproval.aluserReference[2].name}\n${userApproval.aluserReference[2].companyName}"
            tvReference3Phone.text = userApproval.aluserReference[2].phone

            tvReference3Phone.setOnClickListener { Utils.loadCall(applicationContext, userApproval.aluserReference[2].phone) }
        }
        else {
            tvReference3.visibility = View.GONE
            tvReference3Val.visibility = View.GONE
            tvReference3Phone.visibility = View.GONE
        }

        // All eight product icons get the same primary tint here, but this method only makes
        // visible the one that setProducts selects.
        ivSmallDiamond.setColorFilter(
            ContextCompat.getColor(
                applicationContext,
                R.color.colorPrimary
            ), PorterDuff.Mode.SRC_IN
        )

        ivMidDiamond.setColorFilter(
            ContextCompat.getColor(
                applicationContext,
                R.color.colorPrimary
            ), PorterDuff.Mode.SRC_IN
        )


        ivLargeDiamond.setColorFilter(
            ContextCompat.getColor(
                applicationContext,
                R.color.colorPrimary
            ), PorterDuff.Mode.SRC_IN
        )

        // For CVD
        ivCVD.setColorFilter(
            ContextCompat.getColor(
                applicationContext,
                R.color.colorPrimary
            ), PorterDuff.Mode.SRC_IN
        )

        // For Closeout
        ivCloseout.setColorFilter(
            ContextCompat.getColor(
                applicationContext,
                R.color.colorPrimary
            ), PorterDuff.Mode.SRC_IN
        )

        // For Color Stone
        ivColorStone.setColorFilter(
            ContextCompat.getColor(
                applicationContext,
                R.color.colorPrimary
            ), PorterDuff.Mode.SRC_IN
        )

        // For Jewelery
        ivJewelery.setColorFilter(
            ContextCompat.getColor(
                applicationContext,
                R.color.colorPrimary
            ), PorterDuff.Mode.SRC_IN
        )

        // For Other's
        ivOther.setColorFilter(
            ContextCompat.getColor(
                applicationContext,
                R.color.colorPrimary
            ), PorterDuff.Mode.SRC_IN
        )

        // The product id chooses which single icon becomes visible and gets a tooltip with the
        // product title.
        setProducts(userApproval.productInfo.id, userApproval.productInfo.title)

        mSetRightOut = AnimatorInflater.loadAnimator(this, R.animator.out_animation) as AnimatorSet
        mSetLeftIn = AnimatorInflater.loadAnimator(this, R.animator.in_animation) as AnimatorSet
        // Sets the camera distance before any flip can run, so the first flip uses the same
        // perspective as later ones.
        changeCameraDistance()

        // Flip For - Company Card
        flCompanyCard.setOnClickListener {
            // flipping card
            if (!mIsBackVisible) {
                // Animates the front face out and the back face in, then records that the back is
                // showing. The else branch reverses both targets.
                mSetRightOut!!.setTarget(cardFront)
                mSetLeftIn!!.setTarget(cardBack)
                mSetRightOut!!.start()
                mSetLeftIn!!.start()
                mIsBackVisible = true
            } else {
                mSetRightOut!!.setTarget(cardBack)
                mSetLeftIn!!.setTarget(cardFront)
                mSetRightOut!!.start()
                mSetLeftIn!!.start()
                mIsBackVisible = false
            }
        }


        // Button Approve Click
        btnApprove.typeface = appData?.fontRegular
        // The button stays selected with white text while the dialog is open;
        // setButtonStateToNormal undoes this when the dialog closes through its buttons.
        btnApprove.setOnClickListener {
            btnApprove.isSelected = true
            btnApprove.setTextColor(Color.WHITE)
            // These exact strings are matched in setButtonStateToNormal and, ignoring case, in
            // actionRequest, so all three places must change together.
            decision = "approve"
            showApprovalDialog()
        }


        // Button Reject Click
        btnReject.typeface = appData?.fontRegular
        btnReject.setOnClickListener {
            btnReject.isSelected = true
            btnReject.setTextColor(Color.WHITE)
            decision = "reject"
            showApprovalDialog()
        }


        // Button Not Sure Click
        btnNotSure.typeface = appData?.fontRegular
        btnNotSure.setOnClickListener {
            btnNotSure.isSelected = true
            btnNotSure.setTextColor(Color.WHITE)
            decision = "not sure"
            showApprovalDialog()
        }
    }

    private fun setProducts(productType : Int, productName : String?){
        // Ids 1 to 8 each map to one icon. Any other id matches no branch, so no icon's visibility
        // is changed here and no tooltip is attached.
        when(productType){
            1 ->{
                ivSmallDiamond.visibility = View.VISIBLE
                ivSmallDiamond.setOnClickListener {
                    showToolTip(it, productName)
                }
            }
            2 -> {
                ivMidDiamond.visibility = View.VISIBLE
                ivMidDiamond.setOnClickListener {
                    showToolTip(it, productName)
                }

            }
            3 -> {
                ivLargeDiamond.visibility = View.VISIBLE
                ivLargeDiamond.setOnClickListener {
                    showToolTip(it, productName)
                }

            }
            4 -> {
                ivCVD.visibility = View.VISIBLE
                ivCVD.setOnClickListener {
                    showToolTip(it, productName)
                }

            }
            5 -> {
                ivCloseout.visibility = View.VISIBLE
                ivCloseout.setOnClickListener {
                    showToolTip(it, productName)
                }

            }
            6 -> {
                ivColorStone.visibility = View.VISIBLE
                ivColorStone.setOnClickListener {
                    showToolTip(it, productName)
                }

            }
            7 -> {
                ivJewelery.visibility = View.VISIBLE
                ivJewelery.setOnClickListener {
                    showToolTip(it, productName)
                }

            }
            8 -> {
                ivOther.visibility = View.VISIBLE
                ivOther.setOnClickListener {
                    showToolTip(it, productName)
                }

            }
        }
    }

    private fun showToolTip(anchorView: View, productName : String?) {
        // Inflates item_tooltip and puts productName into its tvProductName view. The tooltip sits
        // below the tapped icon and closes only when the user touches outside it.
        SimpleTooltip.Builder(this)
            .anchorView(anchorView)
            .contentView(R.layout.item_tooltip, R.id.tvProductName)
            .textColor(Color.WHITE)
            .backgroundColor(ContextCompat.getColor(applicationContext, R.color.colorPrimary))
            .text(productName)
            .dismissOnOutsideTouch(true)
            .dismissOnInsideTouch(false)
            .gravity(Gravity.BOTTOM)
            .animated(true)
            .transparentOverlay(false)
            .build()
            .show()
    }

    private fun changeCameraDistance() {
        val distance = 8000
        // Multiplies by screen density so the 3D flip looks the same across screens. For example,
        // a density of 2.0 gives 16000 px.
        val scale = resources.displayMetrics.density * distance
        cardFront.cameraDistance = scale
        cardBack.cameraDistance = scale
    }

    private fun showApprovalDialog(){

        val dialog = Dialog(this, R.style.ApprovalDialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window.setBackgroundDrawableResource(android.R.color.transparent)
        // Touching outside the dialog does not close it, so the user must answer with one of its
        // two buttons.
        dialog.setCanceledOnTouchOutside(false)
        dialog.setContentView(R.layout.item_dialog_approval)

        val tvTitleMsg = dialog.findViewById(R.id.tvTitleMsg) as TextView
        tvTitleMsg.typeface = appData?.fontRegular
        // Inserts the raw decision text, such as "not sure", into the confirmation message.
        tvTitleMsg.text = String.format(getString(R.string.txt_sure_decision), decision)

        (dialog.findViewById(R.id.tvTitleSubMsg) as TextView).typeface = appData?.fontRegular

        val btnCancel = dialog.findViewById(R.id.btnCancel) as Button
        btnCancel.typeface = appData?.fontRegular
        // Cancel only resets the highlighted button and closes the dialog; nothing is sent.
        btnCancel.setOnClickListener {
            setButtonStateToNormal()
            dialog.cancel()
        }

        val btnYes = dialog.findViewById(R.id.btnYes) as Button
        btnYes.typeface = appData?.fontRegular
        // The button is reset and the dialog closed before the request starts, so the progress
        // overlay is not covered by the dialog.
        btnYes.setOnClickListener {
            setButtonStateToNormal()
            dialog.cancel()
            actionRequest()
        }

        dialog.show()
    }

    private fun setButtonStateToNormal() {
        // Only the button matching the current decision is reset to unselected with grey text; the
        // other two are left unchanged.
        when (decision) {
            "approve" -> {
                btnApprove.isSelected = false
                btnApprove.setTextColor(Color.parseColor("#898989"))
            }
            "reject" -> {
                btnReject.isSelected = false
                btnReject.setTextColor(Color.parseColor("#898989"))
            }
            "not sure" -> {
                btnNotSure.isSelected = false
                btnNotSure.setTextColor(Color.parseColor("#898989"))
            }
        }
    }

    override fun getRefreshedToken(result: String) {
        // Saves the new token before retrying, because actionRequest reads libFile.token when it
        // builds the Authorization header.
        libFile?.setToken(result)
        actionRequest()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null) {
            when (item.itemId) {
                // Routes the toolbar's up arrow through onBackPressed so it gets the same
                // transition and finish handling as the back key.
                android.R.id.home -> {
                    onBackPressed()
                    return true
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun actionRequest() {
        // Shows the progress overlay. Every reply and error hides it again, except a 401, which
        // keeps it up while the token is refreshed.
        rlAnimate.visibility = View.VISIBLE
        var status =""
        // Maps the decision to the status the server expects, ignoring case. "approve" becomes
        // "Accept", "reject" becomes "Reject" and "not sure" becomes "Notsure". Any other value
        // leaves status empty.
        if(this.decision.equals(
                "approve",
                true
            )) {
            status = "Accept"
        }
        else if(this.decision.equals(
                "reject",
                true
            )) {
            status = "Reject"
        }
        else if(this.decision.equals(
                "not sure",
                true
            )) {
            status = "Notsure"
        }
        val apiInterface = APIClient.getClient().create(ApiInterface::class.java)
        // The token is read on every call, so a retry after getRefreshedToken sends the new one.
        val token = "Bearer ${libFile?.token}"
        Log.v(
            "IDM",
            "ACTION DATA : ${userApproval.productInfo.id}, ${""}, " +
                    "${Integer.parseInt(libFile?.userId!!)}, ${userApproval.userId}, ${status}"
        )
        // Sends the record's userProductId, the reviewer's own id parsed from libFile.userId
        // (which throws if it is null or not numeric), the reviewed user's id, and the status.
        apiInterface.acceptRejectApproval(
            token,
            userApproval.userProductId,
            Integer.parseInt(libFile?.userId!!),
            userApproval.userId, status)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(
                {
                    // The request runs on the IO scheduler and results arrive on the main thread,
                    // so the views can be changed here directly.
                    rlAnimate.visibility = View.INVISIBLE
                    Log.v("IDM", "APPROVAL ACTION RESPONSE : ${it.toString()}")
                    // Success is judged by the status_code in the response body, not the HTTP
                    // status: only 200 and 204 count. Any other code, such as 400, shows the
                    // server's message field in an alert.
                    if (it.get("status_code").asInt != 200 && it.get("status_code").asInt != 204) {
                        showOkAlertMessage(
                            getString(R.string.txt_failed),
                            it.get("message").asString,
                            false
                        )
                    } else {
                        // Sets RESULT_OK before going back so the calling screen can tell that a
                        // decision was recorded.
                        setResult(Activity.RESULT_OK)
                        onBackPressed()
                    }
                },
                {
                    // Unauthorized: refresh the token, which retries the request
                    if (it is HttpException && it.code() == 401) {
                        // The overlay stays up because a successful refresh runs actionRequest
                        // again through getRefreshedToken.
                        rlAnimate.visibility = View.VISIBLE
                        refreshToken()

                    } else {
                        // Any other failure, whether a network error or a non-401 HTTP error,
                        // hides the overlay and shows a generic failure message.
                        rlAnimate.visibility = View.INVISIBLE
                        showOkAlertMessage(
                            getString(R.string.txt_failed), getString(R.string.txt_something_wrong),
                            false
                        )
                    }
                    // Every error is logged, including the 401 that triggers a token refresh.
                    it.printStackTrace()
                    Log.v(
                        "IDM",
                        "APPROVAL ACTION RESPONSE FAILED : ${it.localizedMessage}"
                    )
                }
            )
    }
}
