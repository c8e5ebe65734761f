/*
 * Shows the signed-in user's profile. It reads the current user from libFile and fills a
 * collapsing header, a business card that flips, product icons and up to three references.
 * Sections and menu items change with the user's systemRole ("Guest", "Team" or any other value).
 * onCreate runs initData before initUi, and initUi ends by calling updateUi, which reloads the
 * user; updateUi runs again when request code 15 returns RESULT_OK. Logout sends its request on an
 * IO thread and handles the reply on the main thread; a first 401 or 500 asks for a new token,
 * which comes back through getRefreshedToken for one retry.
 */
package com.app.gdca

import android.animation.AnimatorInflater
import android.animation.AnimatorSet
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.v4.content.ContextCompat
import android.support.v7.app.ActionBar
import android.support.v7.app.AlertDialog
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import com.app.gdca.model.UserData
import com.app.gdca.network.APIClient
import com.app.gdca.network.ApiInterface
import com.app.gdca.util.Utils
import com.bumptech.glide.Glide

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_profile.*

import retrofit2.HttpException

/**
 * Implements TokenCallBack so the activity can register itself in onCreate and receive the new
 * token that a failed logout asks for.
 */
class ActivityProfile : ActivityBase(),
        TokenCallBack {

    /**
     * Both animators are loaded in initUi and given new targets on each click, so the same pair
     * serves both flip directions.
     */
    private var mSetRightOut: AnimatorSet? = null
    private var mSetLeftIn: AnimatorSet? = null
    /**
     * True while cardBack is showing; it decides which view each animator targets on the next
     * click.
     */
    private var mIsBackVisible = false
    /**
     * Set by initData and reloaded by updateUi; as a lateinit, any read before initData throws.
     */
    private lateinit var user: UserData
    /**
     * Eight product image slots in display order. updateUi pairs the product at position i with
     * the view at position i, so the user's product list must fit within these eight.
     */
    private val arrImgs = intArrayOf(
            R.id.ivProduct1,
            R.id.ivProduct2,
            R.id.ivProduct3,
            R.id.ivProduct4,
            R.id.ivProduct5,
            R.id.ivProduct6,
            R.id.ivProduct7,
            R.id.ivProduct8
    )

    /* Life Cycle */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        // Registered before any request is made, so getRefreshedToken can be called on this
        // activity.
        setTokenCallBack(this)
        // initData must run first because initUi reads user, which is lateinit.
        initData()
        initUi()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The exit slide is set right after super.onBackPressed so it applies to this activity's
        // closing; finish is then called explicitly.
        overridePendingTransition(
                R.anim.slide_in_from_left_to_right,
                R.anim.slide_out_from_left_to_right
        )
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.v("IDM", "PROFILE RESULT : " + requestCode + " and " + resultCode)
        // Only request code 15 with RESULT_OK reloads the screen, and updateUi rereads the user
        // from libFile so the views match what it holds now; any other result is only logged.
        if (resultCode == Activity.RESULT_OK && requestCode == 15) {
            updateUi()
        }

    }

    /* Token CallBacks */

    override fun getRefreshedToken(result: String) {
        // Sets the refreshed token before userLogOut, which reads libFile?.token for its Bearer
        // header. That retry refreshes no more.
        libFile?.setToken(result)
        userLogOut(true)
    }

    /* Init Data */

    override fun initData() {
        super.initData()
        // The !! throws if libFile is null or holds no current user, so this screen needs a
        // signed-in user.
        user = libFile?.getCurrentUser(applicationContext)!!
    }

    /* Init Ui */

    private fun initUi() {
        collapsing_toolbar.setContentScrimColor(
                ContextCompat.getColor(applicationContext, R.color.colorPrimary)
        )
        collapsing_toolbar.setCollapsedTitleTypeface(getAppData()?.fontRegular)
        collapsing_toolbar.setCollapsedTitleTextColor(Color.WHITE)
        appBarLayout.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            // Cached on the first callback; -1 marks it as not yet read.
            var scrollRange = -1
            // Starts true, so the first callback outside the collapsed state blanks the title.
            var isShow = true

            /* Show the user's name as title only while the toolbar is fully collapsed */
            override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.totalScrollRange
                }
                // verticalOffset runs from 0 when expanded down to minus the scroll range when
                // collapsed; with a range of 400, an offset of -400 sums to 0 and the name is
                // shown.
                if (scrollRange + verticalOffset == 0) {
                    collapsing_toolbar.title = user.name
                    isShow = true
                } else if (isShow) {
                    collapsing_toolbar.title = " "
                    isShow = false
                }
            }
        })
        toolbar.navigationIcon = ContextCompat.getDrawable(
                applicationContext,
                R.mipmap.icon_header_back
        )

        setSupportActionBar(toolbar)
        // The title starts empty; the name appears only through the offset listener above.
        supportActionBar?.title = ""
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME or ActionBar.DISPLAY_HOME_AS_UP)

        // Tints all eight slots with the primary color; setProducts later puts a gray filter over
        // this for pending products.
        arrImgs.forEach {
            val image = findViewById<ImageView>(it)
            image.setColorFilter(
                    ContextCompat.getColor(applicationContext, R.color.colorPrimary),
                    android.graphics.PorterDuff.Mode.SRC_IN
            )
        }

        tvName.typeface = getAppData()?.fontMedium
        tvCity.typeface = getAppData()?.fontLight
        // Region "R" and country "C" give "R, C".
        tvCity.text = "${user.region}, ${user.country}"
        tvAbout.typeface = getAppData()?.fontRegular
        tvAboutVal.typeface = getAppData()?.fontRegular
        tvCompanyName.typeface = getAppData()?.fontRegular
        tvCompanyAddress.typeface = getAppData()?.fontRegular

        // Team users get INVISIBLE, which keeps the card's space. updateUi, called next, sets
        // cardReferences again from the reference count, so that count decides its final
        // visibility.
        if (user.systemRole.equals("Team", true))
            cardReferences.visibility = View.INVISIBLE
        else cardReferences.visibility = View.VISIBLE

        updateUi()
        tvReference1.typeface = getAppData()?.fontRegular
        tvReference1Val.typeface = getAppData()?.fontRegular
        tvReference2.typeface = getAppData()?.fontRegular
        tvReference2Val.typeface = getAppData()?.fontRegular
        tvReference3.typeface = getAppData()?.fontRegular
        tvReference3Val.typeface = getAppData()?.fontRegular


        // Loaded before the click listener below is set, which uses both with !!.
        mSetRightOut = AnimatorInflater.loadAnimator(this, R.animator.out_animation) as AnimatorSet
        mSetLeftIn = AnimatorInflater.loadAnimator(this, R.animator.in_animation) as AnimatorSet
        changeCameraDistance()

        val view = findViewById<FrameLayout>(R.id.flCompanyCard)
        view.setOnClickListener {
            // Guests never flip the card; updateUi does not load a card image for them.
            if (!user.systemRole.equals("Guest", true)) {
                // Both animators start together: one turns the visible side out while the other
                // turns the hidden side in. Targets swap with mIsBackVisible, so each click
                // reverses the last flip.
                if (!mIsBackVisible) {
                    mSetRightOut!!.setTarget(findViewById<LinearLayout>(R.id.cardFront))
                    mSetLeftIn!!.setTarget(findViewById<FrameLayout>(R.id.cardBack))
                    mSetRightOut!!.start()
                    mSetLeftIn!!.start()
                    mIsBackVisible = true
                } else {
                    mSetRightOut!!.setTarget(findViewById<FrameLayout>(R.id.cardBack))
                    mSetLeftIn!!.setTarget(findViewById<LinearLayout>(R.id.cardFront))
                    mSetRightOut!!.start()
                    mSetLeftIn!!.start()
                    mIsBackVisible = false
                }
            }
        }
    }

    /* Update Ui */

    private fun updateUi() {
        // Rereads the user, so a call from onActivityResult shows fresh data and replaces the
        // value initData read.
        user = libFile?.getCurrentUser(applicationContext)!!
        // Loads the profile picture from URL_BASE_IMAGE plus the stored path with the circle
        // options; requestOptionsCircle must be set, because !! throws otherwise.
        Glide.with(applicationContext).asBitmap().load(AppConstants.URL_BASE_IMAGE + user.profilePicture).apply(requestOptionsCircle!!).into(ivUserImg)

        // The listener reads user when clicked, so it uses the most recently loaded user.
        ivUserImg.setOnClickListener {
            goToDisplayLargeImageScreen(it, user.profilePicture)
        }

        // Guests see their name, picture and address; the about card and company name are hidden.
        if (user.systemRole.equals("Guest", true)) {
            cardAbout.visibility = View.GONE
            tvCompanyAddress.text = user.address
            tvCompanyName.visibility = View.GONE
        } else {
            // The business card image loads only for non-guests, and the expand icon opens that
            // same image large.
            Glide.with(applicationContext).asBitmap().load(AppConstants.URL_BASE_IMAGE + user.businessCardPic).apply(requestOptions!!).into(findViewById<ImageView>(R.id.ivCardImage))
            findViewById<ImageView>(R.id.ivExpandImage).setOnClickListener {
                goToDisplayLargeImageScreen(findViewById<ImageView>(R.id.ivCardImage), user.businessCardPic)
            }
            tvCompanyName.text = user.company
            tvCompanyAddress.text = user.address
        }
        tvName.text = user.name
        tvAboutVal.text = user.description

        if (!user.systemRole.equals("Guest", true)) {

            // Becomes true if any product has approval status "Pending", ignoring case; it decides
            // whether llBottom shows.
            var isShowPendingApproval = false
            user.alProductInfo.forEach {
                if (it.approvalStatus.equals("Pending", true)) {
                    isShowPendingApproval = true
                    return@forEach
                }
            }
            if (isShowPendingApproval) llBottom.visibility = View.VISIBLE
            else llBottom.visibility = View.GONE


            tvPendingMsg.typeface = getAppData()?.fontMedium
            val sbPendingProduct = StringBuilder()


            // Each product uses the slot at its own index in arrImgs, and pending ones get gray
            // icons. Pending titles are collected as ", A, B".
            user.alProductInfo.forEachIndexed { index, productInformation ->
                if (productInformation.approvalStatus.equals("Pending", true)) {
                    sbPendingProduct.append(", ").append(productInformation.title)
                    setProducts(productInformation.productId, true, findViewById(arrImgs[index]), productInformation.title)
                } else setProducts(productInformation.productId, false, findViewById(arrImgs[index]), productInformation.title)
            }

            if (isShowPendingApproval) {
                // Runs only when at least one pending title was added, so there is always a comma
                // to drop: ", A, B" becomes " A, B", which follows the approval-pending text.
                val str = sbPendingProduct.toString().substring(1)
                tvPendingMsg.text = getString(R.string.txt_approval_pending) + str
            }
        } else {
            // Guests see neither the about card nor the products card.
            cardAbout.visibility = View.GONE
            cardProducts.visibility = View.GONE
        }


        // No references hides the whole card. One to three references fill the matching slots
        // below; entries past the third are not shown.
        if (user.aluserReference.size == 0) {
            cardReferences.visibility = View.GONE
        } else cardReferences.visibility = View.VISIBLE

        if (user.aluserReference.size > 0) {
            tvReference1.visibility = View.VISIBLE
            // Name and company are joined by a newline, so "A" and "B" give "A\nB" and a lone name
            // "A" gives "A".
            var refName = ""
            if (user.aluserReference[0].name != "") {
                refName += user.aluserReference[0].name
            }
            if (user.aluserReference[0].companyName != "") {
                refName += "\n" + user.aluserReference[0].companyName
            }

            if (refName != "") {
                tvReference1Val.visibility = View.VISIBLE
            }

            tvReference1Val.text = refName
            // An empty phone hides its view. The click listener is set either way and passes this
            // reference's phone to Utils.loadCall.
            if (user.aluserReference[0].phone != "") {
                tvReference1Phone.visibility = View.VISIBLE
                tvReference1Phone.text = user.aluserReference[0].phone
            } else {
                tvReference1Phone.visibility = View.GONE
            }
            tvReference1Phone.setOnClickListener {
                Utils.loadCall(applicationContext, user.aluserReference[0].phone)
            }

        } else {
            tvReference1.visibility = View.GONE
            tvReference1Val.visibility = View.GONE
        }

        // Second slot, filled from index 1 by the same steps as the first.
        if (user.aluserReference.size > 1) {
            tvReference2.visibility = View.VISIBLE
            var refName = ""
            if (user.aluserReference[1].name != "") {
                refName += user.aluserReference[1].name
            }
            if (user.aluserReference[1].companyName != "") {
                refName += "\n" + user.aluserReference[1].companyName
            }

            if (refName != "") {
                tvReference2Val.visibility = View.VISIBLE
            }
            tvReference2Val.text = refName
            if (user.aluserReference[1].phone != "") {
                tvReference2Phone.visibility = View.VISIBLE
                tvReference2Phone.text = user.aluserReference[1].phone
            } else {
                tvReference2Phone.visibility = View.GONE
            }

            tvReference2Phone.setOnClickListener {
                Utils.loadCall(applicationContext, user.aluserReference[1].phone)
            }
        } else {
            tvReference2.visibility = View.GONE
            tvReference2Val.visibility = View.GONE
        }

        // Third slot, filled from index 2 by the same steps as the first; the joined text is also
        // logged.
        if (user.aluserReference.size > 2) {
            tvReference3.visibility = View.VISIBLE
            var refName = ""
            if (user.aluserReference[2].name != "") {
                refName += user.aluserReference[2].name
            }
            if (user.aluserReference[2].companyName != "") {
                refName += "\n" + user.aluserReference[2].companyName
            }


            Log.v("IDM", "REFERENCE 3 VAL : " + refName)
            if (refName != "") {
                tvReference3Val.visibility = View.VISIBLE
            }

            tvReference3Val.text = refName
            if (user.aluserReference[2].phone != "") {
                tvReference3Phone.visibility = View.VISIBLE
                tvReference3Phone.text = user.aluserReference[2].phone
            } else {
                tvReference3Phone.visibility = View.GONE
            }
            tvReference3Phone.setOnClickListener {
                Utils.loadCall(applicationContext, user.aluserReference[2].phone)
            }
        } else {
            tvReference3.visibility = View.GONE
            tvReference3Val.visibility = View.GONE
        }
    }

    /**
     * Makes the slot visible and sets its icon from productType. A value that matches none of the
     * eight AppConstants cases leaves whatever drawable the view already had.
     */
    private fun setProducts(productType: Int, isPendingApproval: Boolean, image: ImageView, productName: String) {
        image.visibility = View.VISIBLE

        // A tap shows the product name in a tooltip below the icon, which closes on an outside
        // touch.
        image.setOnClickListener { v ->
            SimpleTooltip.Builder(this)
                    .anchorView(v)
                    .contentView(R.layout.item_tooltip, R.id.tvProductName)
                    .textColor(Color.WHITE).backgroundColor(ContextCompat.getColor(applicationContext, R.color.colorPrimary))
                    .text(productName).dismissOnOutsideTouch(true).dismissOnInsideTouch(false).gravity(Gravity.BOTTOM)
                    .animated(true)
                    .transparentOverlay(false)
                    .build()
                    .show()
        }

        // Pending products get a gray filter over the new drawable. Others keep the filter already
        // on the view, which initUi sets to the primary color.
        when (productType) {
            AppConstants.SMALL_DIAMOND -> {
                image.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.icon_small_diamond))
                if (isPendingApproval) image.setColorFilter(ContextCompat.getColor(applicationContext, R.color.color_gray), android.graphics.PorterDuff.Mode.SRC_IN)
            }
            AppConstants.MID_DIAMOND -> {
                image.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.icon_mid_diamond))
                if (isPendingApproval) image.setColorFilter(ContextCompat.getColor(applicationContext, R.color.color_gray), android.graphics.PorterDuff.Mode.SRC_IN)
            }
            AppConstants.LARGE_DIAMOND -> {
                image.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.icon_large_diamond))
                if (isPendingApproval) image.setColorFilter(ContextCompat.getColor(applicationContext, R.color.color_gray), android.graphics.PorterDuff.Mode.SRC_IN)
            }
            AppConstants.CVD -> {
                image.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.icon_cvd))
                if (isPendingApproval) image.setColorFilter(ContextCompat.getColor(applicationContext, R.color.color_gray), android.graphics.PorterDuff.Mode.SRC_IN)
            }
            AppConstants.CLOSEOUT -> {
                image.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.icon_closeout))
                if (isPendingApproval) image.setColorFilter(ContextCompat.getColor(applicationContext, R.color.color_gray), android.graphics.PorterDuff.Mode.SRC_IN)
            }
            AppConstants.COLOR_STONE -> {
                image.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.icon_colored_stones))
                if (isPendingApproval) image.setColorFilter(ContextCompat.getColor(applicationContext, R.color.color_gray), android.graphics.PorterDuff.Mode.SRC_IN)
            }
            AppConstants.JEWELLERY -> {
                image.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.icon_jewelery))
                if (isPendingApproval) image.setColorFilter(ContextCompat.getColor(applicationContext, R.color.color_gray), android.graphics.PorterDuff.Mode.SRC_IN)
            }
            AppConstants.OTHER -> {
                image.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.icon_other))
                if (isPendingApproval) image.setColorFilter(ContextCompat.getColor(applicationContext, R.color.color_gray), android.graphics.PorterDuff.Mode.SRC_IN)
            }
        }


    }


    /* Custom Methods */

    private fun changeCameraDistance() {
        // Camera distance scales with screen density, so at density 2.0 it is 16000. A larger
        // distance flattens the perspective of the flip rotation.
        val distance = 8000
        val scale = resources.displayMetrics.density * distance
        cardFront.cameraDistance = scale
        cardBack.cameraDistance = scale
    }

    /* Menu */

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        val editItem = menu?.findItem(R.id.action_edit)
        val myTeamItem = menu?.findItem(R.id.action_my_team)
        // Guests lose both edit and my team, Team users lose only my team, and any other role
        // keeps every item.
        if (user.systemRole.equals("Guest", true)) {
            editItem?.isVisible = false
            myTeamItem?.isVisible = false
        } else if (user.systemRole.equals("Team", true))
            myTeamItem?.isVisible = false

        // Returning true lets the menu be shown.
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflates menu_profile; onPrepareOptionsMenu then hides items by role.
        menuInflater.inflate(R.menu.menu_profile, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // android.R.id.home is the toolbar back arrow, sent through onBackPressed so it gets the
        // same slide transition.
        if (item != null && item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        } else if (item != null && item.itemId == R.id.action_edit) {
            goToSignUpScreen(true)
            return true
        } else if (item != null && item.itemId == R.id.action_change_pass) {
            goToChangePasswordScreen()
            return true
        } else if (item != null && item.itemId == R.id.action_my_team) {
            goToMyTeamScreen()
            return true
        } else if (item != null && item.itemId == R.id.action_logout) {
            showLogoutConfirmDialog(
                    getString(R.string.txt_log_out), getString(R.string.txt_logout_confirm)
            )
            return true
        }

        // Items not matched above fall back to the default handling.
        return super.onOptionsItemSelected(item)
    }

    /* Alert Dialogs */

    private fun showLogoutConfirmDialog(title: String, message: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(title)
        builder.setMessage(message)
        // OK calls userLogOut with isRetry false, so a first 401 or 500 can still lead to a token
        // refresh.
        builder.setPositiveButton(getString(R.string.txt_ok), { dialog, id ->
            userLogOut()
            dialog.cancel()
        })
        builder.setNegativeButton(getString(R.string.txt_cancel), { dialog, id ->
            dialog.cancel()
        })
        val alertDialog = builder.create()
        alertDialog.show()
    }

    private fun userLogOut(isRetry: Boolean = false) {
        // The overlay covers the screen until the request succeeds or fails; a first 401 or 500
        // keeps it while the token is refreshed and the request is sent once more.
        rlAnimate.visibility = View.VISIBLE
        // A new service is created on each call.
        val apiService = APIClient.getClient().create(ApiInterface::class.java)
        // The token and deviceToken are read at call time, and deviceToken must be set because !!
        // throws otherwise. The request runs on an IO thread and results arrive on the main
        // thread, where the overlay and dialogs can be changed.
        apiService.logoutUser("Bearer ${libFile?.token}", libFile?.deviceToken!!).observeOn(
                AndroidSchedulers.mainThread()
        ).subscribeOn(Schedulers.io()).subscribe({ result ->
            rlAnimate.visibility = View.INVISIBLE
            Log.v("IDM", "LOG OUT RESPONSE : " + result.toString())

            // Success is judged by the body's status_code field, 200 or 204, not the HTTP status;
            // any other value shows the body's message field.
            if (result.get("status_code").asInt == 200 || result.get("status_code").asInt == 204) {
                // deviceToken and countryCode are read before the cache and user are cleared and
                // written back afterwards, so they outlive the logout; the !! calls assume both
                // were set.
                val deviceToken = libFile?.deviceToken
                val countryCode = libFile?.countryCode

                /* Clear the cache */
                libFile?.clearCache()

                libFile?.clearCurrentUser(this)
                libFile?.clearCurrentUserWrapper(this)

                /* Restore the values that must survive the logout */
                libFile?.setDeviceToken(deviceToken!!)
                libFile?.setCountryCode(countryCode!!)

                Log.v("IDM", "LOG OUT RESPONSE : " + libFile?.email)

                // Runs only after the kept values are written back.
                goToLoginWithClearCache()
            } else showOkAlertMessage(
                    getString(
                            R.string.txt_failed
                    ), result.get("message").asString, false
            )

        }, { error ->
            run {
                // A first 401 or 500 keeps the overlay showing and requests a new token. The retry
                // arrives through getRefreshedToken, which stores the token and calls userLogOut
                // again, once.
                if (!isRetry && ((error as? HttpException)?.code() == 401 || (error as? HttpException)?.code() == 500)) {
                    rlAnimate.visibility = View.VISIBLE
                    refreshToken()
                } else {
                    // Any other failure, or any failure on a retry, hides the overlay and shows a
                    // generic error.
                    rlAnimate.visibility = View.INVISIBLE
                    showOkAlertMessage(
                            getString(
                                    R.string.txt_failed
                            ), getString(R.string.txt_something_wrong), false
                    )
                }
                error.printStackTrace()
                Log.v("IDM", "LOG OUT RESPONSE FAILED : " + error.localizedMessage)
            }

        })
    }

}
