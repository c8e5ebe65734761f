/*
 * Shows another user's profile: it starts from the user passed in the launching intent, then
 * fetches the full record from the server and fills in contact details, up to three references and
 * product icons. onCreate runs initData, initUi and the detail request in that order. The chat
 * button requests a conversation id and opens the chat thread screen. Both requests store their
 * name in callAction, so that when an HTTP 401 leads to a token refresh, getRefreshedToken can
 * repeat the request that failed. The business card flips between its front and back through two
 * animator sets that swap targets on each tap.
 */
package com.app.gdca

import android.animation.AnimatorInflater
import android.animation.AnimatorSet
import android.graphics.Color
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.v4.content.ContextCompat
import android.support.v7.app.ActionBar
import android.util.Log
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import com.app.gdca.model.ChatUser
import com.app.gdca.model.UserData
import com.app.gdca.model.UserWrapper
import com.app.gdca.network.APIClient
import com.app.gdca.network.ApiInterface
import com.app.gdca.util.Utils
import com.bumptech.glide.Glide

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_other_user_profile.*

import retrofit2.HttpException

class ActivityOtherUserprofile : ActivityBase(), TokenCallBack {

    /**
     * True while the card's back side is showing; each tap on flCompanyCard flips this flag and
     * picks which side animates out.
     */
    private var mIsBackVisible: Boolean = false
    /**
     * Animator sets loaded once in initUi and given new targets on each flip, so they are null
     * until initUi has run.
     */
    private var mSetLeftIn: AnimatorSet? = null
    private var mSetRightOut: AnimatorSet? = null
    /**
     * Read from the intent in initData; it supplies the name and pictures shown before the server
     * reply arrives.
     */
    private lateinit var user: UserData
    /**
     * Set only when the detail request returns status 200. The chat button is wired only in
     * updateUi, after this is set, so the conversation retry in getRefreshedToken can read it.
     */
    private lateinit var userWrapper: UserWrapper
    /**
     * Eight product image slots, filled in order: product i of the server list goes into
     * arrImgs[i].
     */
    private val arrImgs: IntArray =
            intArrayOf(R.id.ivProduct1, R.id.ivProduct2, R.id.ivProduct3, R.id.ivProduct4, R.id.ivProduct5,
                    R.id.ivProduct6, R.id.ivProduct7, R.id.ivProduct8)
    /**
     * Name of the request that is running now. getRefreshedToken compares it, ignoring case, to
     * pick which call to repeat after a token refresh.
     */
    private var callAction = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initUi touches the synthetic views. initData must run
        // before initUi because initUi reads user.userDetail.
        setContentView(R.layout.activity_other_user_profile)
        setTokenCallBack(this)
        initData()
        initUi()
        getOtherUserDetail()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Plays the slide-out transition after the default back handling, so both the toolbar's
        // home button and the system back key leave with the same animation.
        overridePendingTransition(R.anim.slide_in_from_left_to_right, R.anim.slide_out_from_left_to_right)
        finish()
    }

    override fun getRefreshedToken(result: String) {
        // Stores the new token before the retry, because each request builds its Bearer header
        // from getLibFile()?.token when it is called.
        getLibFile()?.setToken(result)
        if (callAction.equals("GetOtherUserDetail", true)) {
            getOtherUserDetail()
        } else {
            // Any other value of callAction repeats the conversation request for the user from the
            // last successful detail reply.
            getConversationId(userWrapper.user)
        }
    }

    override fun initData() {
        super.initData()
        // The cast requires the launching screen to put a UserData under "SELECTED_USER".
        user = intent.getSerializableExtra("SELECTED_USER") as UserData
    }

    private fun initUi() {
        collapsing_toolbar.setContentScrimColor(ContextCompat.getColor(applicationContext, R.color.colorPrimary))
        collapsing_toolbar.setCollapsedTitleTypeface(getAppData()?.fontRegular)
        collapsing_toolbar.setCollapsedTitleTextColor(Color.WHITE)
        appBarLayout.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            // isShow records whether the collapsed title is showing, so the blank title is set
            // once per change and not on every scroll step.
            internal var isShow = true
            internal var scrollRange = -1

            override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                // The total scroll range is read on the first callback and kept, because the
                // layout is measured by then.
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.totalScrollRange
                }
                // The toolbar is fully collapsed when the offset equals the negative scroll range.
                // For example, with a range of 400 and an offset of -400 the sum is 0, so the
                // user's name appears as the title.
                if (scrollRange + verticalOffset == 0) {
                    collapsing_toolbar.title = user.userDetail.name
                    isShow = true
                } else if (isShow) {
                    collapsing_toolbar.title = " "
                    isShow = false
                }
            }
        })
        toolbar.navigationIcon = ContextCompat.getDrawable(applicationContext, R.mipmap.icon_header_back)
        setSupportActionBar(toolbar);
        supportActionBar?.setTitle("");
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP or ActionBar.DISPLAY_SHOW_HOME)

        for (i in arrImgs) {
            // Tints every product slot with the primary colour. SRC_IN keeps the icon's shape and
            // replaces its colours.
            findViewById<ImageView>(i).setColorFilter(ContextCompat.getColor(applicationContext, R.color.colorPrimary), android.graphics.PorterDuff.Mode.SRC_IN);
        }
        // The profile picture and the business card image are loaded from the same base URL plus
        // the file name from the intent's user. The profile picture uses the circular request
        // options.
        Glide.with(applicationContext).asBitmap()
                .load(AppConstants.URL_BASE_IMAGE + user.userDetail.profilePicture).apply(requestOptionsCircle!!).into(ivUserImg)
        ivUserImg.setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                goToDisplayLargeImageScreen(v!!,user.userDetail.profilePicture)
            }
        })
        Glide.with(applicationContext).asBitmap()
                .load(AppConstants.URL_BASE_IMAGE + user.userDetail.businessCardPic).apply(requestOptions!!).into(ivCardImage)
        ivExpandImage.setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                goToDisplayLargeImageScreen(ivCardImage,user.userDetail.businessCardPic)
            }
        })
        tvName.typeface = getAppData()?.fontMedium
        tvName.text = user.userDetail.name
        tvCity.typeface = getAppData()?.fontLight
        tvAbout.typeface = getAppData()?.fontRegular
        tvAboutVal.typeface = getAppData()?.fontRegular
        tvCompanyName.typeface = getAppData()?.fontRegular
        tvCompanyAddress.typeface = getAppData()?.fontRegular
        tvReference1.typeface = getAppData()?.fontRegular
        tvReference1Val.typeface = getAppData()?.fontRegular
        tvReference2.typeface = getAppData()?.fontRegular
        tvReference2Val.typeface = getAppData()?.fontRegular
        tvReference3.typeface = getAppData()?.fontRegular
        tvReference3Val.typeface = getAppData()?.fontRegular
        // The "out" set rotates away the side now showing, and the "in" set brings in the other
        // side. Both run together on each tap.
        mSetRightOut = AnimatorInflater.loadAnimator(this, R.animator.out_animation) as AnimatorSet
        mSetLeftIn = AnimatorInflater.loadAnimator(this, R.animator.in_animation) as AnimatorSet
        // Must run before the first flip so that both card faces already have their camera
        // distance.
        changeCameraDistance()
        flCompanyCard.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The same two animator sets are reused: only their targets change, according to
                // which face is showing.
                if (!mIsBackVisible) {
                    // flip the card to show its back side
                    mSetRightOut!!.setTarget(findViewById<LinearLayout>(R.id.cardFront))
                    mSetLeftIn!!.setTarget(findViewById<FrameLayout>(R.id.cardBack))
                    mSetRightOut!!.start()
                    mSetLeftIn!!.start()
                    mIsBackVisible = true
                } else {
                    // flip the card back to its front side
                    mSetRightOut!!.setTarget(findViewById<FrameLayout>(R.id.cardBack))
                    mSetLeftIn!!.setTarget(findViewById<LinearLayout>(R.id.cardFront))
                    mSetRightOut!!.start()
                    mSetLeftIn!!.start()
                    mIsBackVisible = false
                }
            }
        })
    }

    /**
     * Fills the fields that exist only in the server reply. Each of the three reference blocks
     * runs only if the list has at least that many entries. A reference's text is its name, then a
     * newline and its company if each is non-empty. For example, name "A" and company "B" give
     * "A\nB".
     */
    private fun updateUi() {
        val userData = userWrapper.user
        tvCity.text = userData.region + ", " + userData.country
        tvAboutVal.text = userData.description
        tvCompanyName.text = userData.company
        tvCompanyAddress.text = userData.address
        // The value view is made visible only when the joined text is non-empty. The phone view is
        // hidden when the phone is empty, and its tap starts a call to that number.
        if (userData.aluserReference.size > 0) {
            tvReference1.visibility = View.VISIBLE
            var ref1 = ""
            if (userData.aluserReference.get(0).name != "") {
                ref1 = ref1 + userData.aluserReference.get(0).name
            }
            if (userData.aluserReference.get(0).companyName != "") {
                ref1 = ref1 + "\n" + userData.aluserReference.get(0).companyName
            }
            if (!ref1.equals("")) {
                tvReference1Val.visibility = View.VISIBLE
            }
            tvReference1Val.text = ref1
            if (!userData.aluserReference.get(0).phone.equals("")) {
                tvReference1Phone.visibility = View.VISIBLE
                tvReference1Phone.text = userData.aluserReference.get(0).phone
            } else {
                tvReference1Phone.visibility = View.GONE
            }
            tvReference1Phone.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    Utils.loadCall(applicationContext, userData.aluserReference.get(0).phone)
                }
            })
        } else {
            tvReference1.visibility = View.GONE
            tvReference1Val.visibility = View.GONE
        }
        if (userData.aluserReference.size > 1) {
            tvReference2.visibility = View.VISIBLE
            var ref2 = ""
            if (userData.aluserReference.get(1).name != "") {
                ref2 = ref2 + userData.aluserReference.get(1).name
            }
            if (userData.aluserReference.get(1).companyName != "") {
                ref2 = ref2 + "\n" + userData.aluserReference.get(1).companyName
            }
            if (!ref2.equals("")) {
                tvReference2Val.visibility = View.VISIBLE
            }
            tvReference2Val.text = ref2
            if (!userData.aluserReference.get(1).phone.equals("")) {
                tvReference2Phone.visibility = View.VISIBLE
                tvReference2Phone.text = userData.aluserReference.get(1).phone
            } else {
                tvReference2Phone.visibility = View.GONE
            }
            tvReference2Phone.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    Utils.loadCall(applicationContext, userData.aluserReference.get(1).phone)
                }
            })
        } else {
            tvReference2.visibility = View.GONE
            tvReference2Val.visibility = View.GONE
        }
        if (userData.aluserReference.size > 2) {
            tvReference3.visibility = View.VISIBLE
            var ref3 = ""
            if (userData.aluserReference.get(2).name != "") {
                ref3 = ref3 + userData.aluserReference.get(2).name
            }
            if (userData.aluserReference.get(2).companyName != "") {
                ref3 = ref3 + "\n" + userData.aluserReference.get(2).companyName
            }
            if (!ref3.equals("")) {
                tvReference3Val.visibility = View.VISIBLE
            }
            tvReference3Val.text = ref3
            if (!userData.aluserReference.get(2).phone.equals("")) {
                tvReference3Phone.visibility = View.VISIBLE
                tvReference3Phone.text = userData.aluserReference.get(2).phone

            } else {
                tvReference3Phone.visibility = View.GONE
            }
            tvReference3Phone.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    Utils.loadCall(applicationContext, userData.aluserReference.get(2).phone)
                }
            })
        } else {
            tvReference3.visibility = View.GONE
            tvReference3Val.visibility = View.GONE
        }

        // Only slots that get a product are made visible here. Slots past the end of the product
        // list keep the visibility they were given elsewhere.
        for ((i, product) in userData.alProductInfo.withIndex()) {
            setProducts(product.productId, findViewById(arrImgs[i]), product.title)
        }
        ivCall.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Call and email use the top-level phone and email of the server record, not the
                // reference entries.
                Utils.loadCall(this@ActivityOtherUserprofile, userData.phone)
            }
        })
        ivChat.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                getConversationId(userData)
            }
        })
        ivEmail.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The email body is a format string from resources, filled with the user's name.
                val strMail = String.format(getString(R.string.txt_email_text1), userData.name)
                Utils.loadEmail(this@ActivityOtherUserprofile, userData.email, getString(R.string.txt_email_subject), strMail, null)
            }
        })
    }

    /**
     * Makes the slot visible, shows a tooltip with productName under the icon on tap, and picks
     * the icon from productType. Types 1 to 8 each map to a drawable. Any other value leaves the
     * image the view already has.
     */
    private fun setProducts(productType: Int, image: ImageView, productName: String?) {
        image.visibility = View.VISIBLE
        image.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The tooltip is dismissed by a touch outside it but not by a touch inside it, and
                // has no dimmed overlay.
                SimpleTooltip.Builder(this@ActivityOtherUserprofile)
                        .anchorView(v)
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
        })

        when (productType) {
            1 -> image.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.icon_small_diamond))
            2 -> image.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.icon_mid_diamond))
            3 -> image.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.icon_large_diamond))
            4 -> image.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.icon_cvd))
            5 -> image.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.icon_closeout))
            6 -> image.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.icon_colored_stones))
            7 -> image.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.icon_jewelery))
            8 -> image.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.icon_other))
        }
    }

    /**
     * Scales the camera distance by screen density so the flip's perspective looks the same on
     * every screen. For example, a density of 2.0 gives 8000 × 2.0 = 16000 for both faces.
     */
    private fun changeCameraDistance() {
        val distance: Int = 8000
        val scale: Float = resources.displayMetrics.density * distance
        findViewById<LinearLayout>(R.id.cardFront).cameraDistance = scale
        findViewById<FrameLayout>(R.id.cardBack).cameraDistance = scale
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null) {
            when (item.getItemId()) {
                // The toolbar's up arrow routes through onBackPressed, so it gets the same exit
                // transition.
                android.R.id.home -> {
                    onBackPressed()
                    return true
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Shows the loading view, then fetches the full record on an IO thread and handles the result
     * on the main thread. A reply with status 200 is stored in userWrapper and drawn by updateUi.
     * Any other status shows the server's message in an alert.
     */
    private fun getOtherUserDetail() {
        rlAnimate.visibility = View.VISIBLE
        // Set before the call so that a 401 reply repeats this request after the token refresh.
        callAction = "GetOtherUserDetail"
        val apiInterface =
                APIClient.getClient().create(ApiInterface::class.java)
        apiInterface.getOtherUserDetail("Bearer " + getLibFile()?.token, user.id.toString())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        // onSuccess
                        { res ->
                            rlAnimate.visibility = View.GONE
                            Log.v("IDM", "OTHER USER RESPONSE : " + res.toString())
                            if (res.statusCode == 200) {
                                userWrapper = res
                                updateUi()
                            } else {
                                showOkAlertMessage(getString(R.string.txt_failed), res.message, false)
                            }
                        },
                        // onError
                        { t ->
                            // An expired token (HTTP 401) is refreshed, and getRefreshedToken
                            // repeats this request while the loading view stays.
                            if ((t as? HttpException)?.code() == 401) {
                                refreshToken()
                            } else {
                                rlAnimate.visibility = View.GONE
                                showOkAlertMessage(getString(R.string.txt_failed), getString(R.string.txt_something_wrong), false)
                            }
                            t.printStackTrace()
                            Log.v("IDM", "OTHER USER RESPONSE FAILED : " + t.localizedMessage)
                        }
                );
    }

    /**
     * Asks the server for the conversation with userData and opens the chat screen with a ChatUser
     * built from the reply. The reply is read as JSON with the keys status_code, conversation_id
     * and message.
     */
    fun getConversationId(userData: UserData) {
        rlAnimate.visibility = View.VISIBLE
        // A 401 during this call makes getRefreshedToken take its else branch and call this method
        // again.
        callAction = "GetConversationId"
        val apiInterface =
                APIClient.getClient().create(ApiInterface::class.java)
        apiInterface.getConversationId("Bearer " + getLibFile()?.token, userData.id, 0)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        // onSuccess
                        { res ->
                            rlAnimate.visibility = View.GONE
                            Log.v("IDM", "CHAT MESSAGES RESPONSE : " + res.toString())
                            if (res.get("status_code").asInt == 200) {
                                val conversationId = res.get("conversation_id").asInt
                                val chatUser = ChatUser()
                                chatUser.conversationId = conversationId
                                chatUser.userId = userData.id
                                chatUser.email = userData.email
                                // The name and both pictures come from the intent's user. The id,
                                // email, company, address, phone and description come from
                                // userData.
                                chatUser.name = user.userDetail.name
                                chatUser.company = userData.userDetail.company
                                chatUser.address = userData.userDetail.address
                                chatUser.phone = userData.userDetail.phone
                                chatUser.description = userData.userDetail.description
                                chatUser.profilePic = user.userDetail.profilePicture
                                chatUser.businessCardPic = user.userDetail.businessCardPic
                                goToChatThreadScreen(chatUser)
                            } else {
                                showOkAlertMessage(getString(R.string.txt_failed), res.get("message").asString, false)
                            }
                        },
                        // onError
                        { t ->
                            // only an HTTP 401 triggers a token refresh; other failures show an alert
                            val e: HttpException? = t as? HttpException
                            if (e != null && e.code() == 401) {
                                // The loading view stays up while the token is refreshed, and the
                                // repeated request hides it when it finishes.
                                rlAnimate.visibility = View.VISIBLE
                                refreshToken()
                            } else {
                                rlAnimate.visibility = View.GONE
                                showOkAlertMessage(getString(R.string.txt_failed), getString(R.string.txt_something_wrong), false)
                            }
                            t.printStackTrace()
                            Log.v("IDM", "CHAT MESSAGES RESPONSE FAILED : " + t.localizedMessage)
                        }
                );
    }
}
