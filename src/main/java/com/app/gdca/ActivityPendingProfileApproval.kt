/*
 * Shows the signed-in user's profile, read from the object returned by getLibFile. It shows
 * product icons, greyed where approval is still pending, a company card that flips, up to three
 * references, and a menu for edit, password change and logout. onCreate stores the user in
 * initData before initUi builds the views. initUi ends by calling updateUi, which re-reads the
 * user and fills the parts that depend on role and references; onActivityResult calls updateUi
 * again. Logout sends the bearer token and device token off the main thread, asks for a token
 * refresh once on a 401 or 500, and on success wipes the stored session except the device token
 * and country code.
 */
package com.app.gdca

import android.animation.AnimatorInflater
import android.animation.AnimatorSet
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView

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
 * Implements TokenCallBack so the base class can hand back a refreshed token after userLogOut
 * calls refreshToken.
 */
class ActivityPendingProfileApproval : ActivityBase(), TokenCallBack {

    /**
     * Both animator sets are null until the end of initUi. The card click listener force-unwraps
     * them, so it depends on initUi loading them when it sets the listener up.
     */
    private var mSetRightOut: AnimatorSet? = null
    private var mSetLeftIn: AnimatorSet? = null
    /**
     * Tracks which card face is showing. Each click flips the card and inverts this flag, so the
     * flag picks which face animates out next.
     */
    private var mIsBackVisible = false
    /**
     * First set in initData and replaced in updateUi. Reading it before onCreate has run initData
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var user: UserData
    /**
     * initUi maps the product at position i in user.alProductInfo to the view at arrImgs[i]. So
     * each product's position must be below 8, the size of this array.
     */
    private val arrImgs = intArrayOf(R.id.ivProduct1, R.id.ivProduct2, R.id.ivProduct3, R.id.ivProduct4, R.id.ivProduct5, R.id.ivProduct6, R.id.ivProduct7, R.id.ivProduct8)

    /**
     * Called once a refreshed token arrives after a 401 or 500 on logout. The new token is stored
     * before userLogOut runs again, so the retried request carries it; that retry refreshes no more.
     */
    override fun getRefreshedToken(result: String) {
        getLibFile()?.setToken(result)
        userLogOut(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        // Registers this screen for token refreshes before any request can start. initData must
        // run before initUi, because initUi reads user straight away.
        setTokenCallBack(this)
        initData()
        initUi()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.v("IDM", "PROFILE RESULT : " + requestCode + " and " + resultCode)
        // Only a successful result for request code 15 reloads the profile.
        if (resultCode == Activity.RESULT_OK && requestCode == 15) updateUi()
    }

    override fun initData() {
        super.initData()
        // Both the library object and the current user are forced with !!. If either is null, the
        // activity crashes here during onCreate.
        user = getLibFile()?.getCurrentUser(getApplicationContext())!!
    }

    private fun initUi() {
        collapsing_toolbar.setContentScrimColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));

        collapsing_toolbar.setCollapsedTitleTypeface(getAppData()?.fontRegular)
        collapsing_toolbar.setCollapsedTitleTextColor(Color.WHITE)
        // Shows the user's name as the collapsed title only when the bar is fully collapsed.
        // Otherwise it swaps in " " once per expansion, guarded by isShow.
        appBarLayout.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            var scrollRange = -1
            var isShow = true

            override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                // The scroll range is cached on the first callback. verticalOffset runs from 0
                // when expanded to minus the range when collapsed. With a range of 300, an offset
                // of -300 gives a sum of 0 and shows the title, while -120 blanks it.
                if (scrollRange == -1) scrollRange = appBarLayout.getTotalScrollRange()
                if (scrollRange + verticalOffset == 0) {
                    collapsing_toolbar.setTitle(user.name)
                    isShow = true
                } else if (isShow) {
                    collapsing_toolbar.setTitle(" ")
                    isShow = false
                }
            }
        })
        setSupportActionBar(toolbar)
        supportActionBar?.title = ""
        // Tints every product slot with the primary colour. setProducts later adds a grey filter
        // only to pending products, so approved icons keep this tint. Slots with no matching
        // product are not touched again.
        arrImgs.forEach { imgId -> findViewById<ImageView>(imgId).setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary), PorterDuff.Mode.SRC_IN) }

        // True as soon as any product is still awaiting approval
        var isSetApprovalPending = false
        user.alProductInfo.forEach {
            info ->
            if (info.approvalStatus.equals("Pending", true))
                isSetApprovalPending = true
        }
        if (isSetApprovalPending) {
            llBottom.visibility = View.VISIBLE
        } else {
            llBottom.visibility = View.GONE
        }

        tvPendingMsg.typeface = getAppData()?.fontMedium
        // Collects pending titles, each prefixed with ", ". For pending "CVD" and "Other" the
        // builder holds ", CVD, Other", and substring(1) drops only the first comma to give " CVD,
        // Other".
        var msg = StringBuilder()
        user.alProductInfo.forEachIndexed { index, info ->
            if (info.approvalStatus.equals("Pending", true)) {
                msg.append(", ").append(info.title)
                setProducts(info.productId, true, findViewById<ImageView>(arrImgs[index]), info.title)
            } else setProducts(info.productId, false, findViewById<ImageView>(arrImgs[index]), info.title)

        }
        // Runs only when something is pending, so msg is non-empty here and substring(1) cannot go
        // out of range.
        if (isSetApprovalPending) tvPendingMsg.setText(getString(R.string.txt_approval_pending) + msg.toString().substring(1))

        // requestOptionsCircle and requestOptions are forced with !!. These two images are loaded
        // again by updateUi, and the business card only for non-guest users.
        Glide.with(applicationContext).asBitmap().load(AppConstants.URL_BASE_IMAGE + user.profilePicture).apply(requestOptionsCircle!!).into(ivUserImg)
        Glide.with(applicationContext).asBitmap().load(AppConstants.URL_BASE_IMAGE + user.businessCardPic).apply(requestOptions!!).into(ivCardImage)
        // This replaces the fontMedium assigned above, so the pending message is drawn with the
        // regular font.
        tvPendingMsg.typeface = getAppData()?.fontRegular
        tvName.typeface = getAppData()?.fontMedium
        tvName.text = user.name
        tvCity.typeface = getAppData()?.fontLight
        tvCity.text = user.region + ", " + user.country
        tvAbout.typeface = getAppData()?.fontRegular
        tvAboutVal.typeface = getAppData()?.fontRegular
        tvAboutVal.text = user.description
        tvCompanyName.typeface = getAppData()?.fontRegular
        tvCompanyName.text = user.company
        tvCompanyAddress.typeface = getAppData()?.fontRegular
        tvCompanyAddress.text = user.address
        tvReference1.typeface = getAppData()?.fontRegular
        tvReference1Val.typeface = getAppData()?.fontRegular
        tvReference2.typeface = getAppData()?.fontRegular
        tvReference2Val.typeface = getAppData()?.fontRegular
        tvReference3.typeface = getAppData()?.fontRegular
        tvReference3Val.typeface = getAppData()?.fontRegular
        // Fills the role-dependent and reference fields. It runs before the animators below are
        // loaded, but it does not touch them.
        updateUi()
        mSetRightOut = AnimatorInflater.loadAnimator(this, R.animator.out_animation) as AnimatorSet
        mSetLeftIn = AnimatorInflater.loadAnimator(this, R.animator.in_animation) as AnimatorSet
        // Camera distance is set before the flip listener exists, so even the first flip uses the
        // adjusted perspective.
        changeCameraDistance()
        // Flips the company card between its front and back side
        flCompanyCard.setOnClickListener {
            // The same two AnimatorSet objects are retargeted on every click. On the first click
            // the front animates out and the back animates in; the next click swaps them.
            if (!mIsBackVisible) {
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
    }

    private fun updateUi() {
        // Re-reads the stored user, so a change saved elsewhere shows up when this runs after a
        // result with request code 15.
        user = getLibFile()?.getCurrentUser(getApplicationContext())!!
        Glide.with(applicationContext).asBitmap().load(AppConstants.URL_BASE_IMAGE + user.profilePicture).apply(requestOptionsCircle!!).into(ivUserImg)
        // A "Guest" role, compared ignoring case, hides the about card and company name and skips
        // the business card image. The address is set in both branches.
        if (user.systemRole.equals("Guest", true)) {
            cardAbout.visibility = View.GONE
            tvCompanyAddress.text = user.address
            tvCompanyName.visibility = View.GONE
        } else {
            Glide.with(applicationContext).asBitmap().load(AppConstants.URL_BASE_IMAGE + user.businessCardPic).apply(requestOptions!!).into(ivCardImage)
            tvCompanyName.text = user.company
            tvCompanyAddress.text = user.address
        }

        tvName.text = user.name
        tvAboutVal.text = user.description
        // The references card is shown only when there is at least one reference. Entries after
        // the third are never displayed.
        if (user.aluserReference.size == 0) cardReferences.visibility = View.GONE else cardReferences.visibility = View.VISIBLE
        Log.v("IDM", "REFRENCE SIZE : " + user.aluserReference.size)
        // The name and company name are joined with a newline, and each is added only when
        // non-empty. Name "A" with an empty company gives "A"; with company "B" it gives "A\nB".
        // The value view is made visible only for non-empty text, and the phone view only for a
        // non-empty phone.
        if (user.aluserReference.size > 0) {
            tvReference1.visibility = View.VISIBLE
            var refProfileVal1: String = ""
            if (user.aluserReference.get(0).name != "") refProfileVal1 = refProfileVal1 + user.aluserReference.get(0).name
            if (user.aluserReference.get(0).companyName != "") refProfileVal1 = refProfileVal1 + "\n" + user.aluserReference.get(0).companyName
            if (refProfileVal1 != "") tvReference1Val.visibility = View.VISIBLE
            tvReference1Val.text = refProfileVal1
            if (user.aluserReference.get(0).phone != "") {
                tvReference1Phone.visibility = View.VISIBLE
                tvReference1Phone.text = user.aluserReference.get(0).phone
            } else {
                tvReference1Phone.visibility = View.GONE
            }
            // The listener reads user when tapped, so after updateUi replaces user a tap dials the
            // phone from the newer data.
            tvReference1Phone.setOnClickListener { Utils.loadCall(getApplicationContext(), user.aluserReference.get(0).phone) }
        } else {
            tvReference1.visibility = View.GONE
            tvReference1Val.visibility = View.GONE
        }
        // Same handling as the first reference, for the second entry.
        if (user.aluserReference.size > 1) {
            tvReference2.visibility = View.VISIBLE
            var refProfileVal2: String = ""
            if (user.aluserReference.get(1).name != "") refProfileVal2 = refProfileVal2 + user.aluserReference.get(1).name
            if (user.aluserReference.get(1).companyName != "") refProfileVal2 = refProfileVal2 + "\n" + user.aluserReference.get(1).companyName
            if (refProfileVal2 != "") tvReference2Val.visibility = View.VISIBLE
            tvReference2Val.text = refProfileVal2
            if (user.aluserReference.get(1).phone != "") {
                tvReference2Phone.visibility = View.VISIBLE
                tvReference2Phone.text = user.aluserReference.get(1).phone
            } else {
                tvReference2Phone.visibility = View.GONE
            }
            tvReference2Phone.setOnClickListener { Utils.loadCall(getApplicationContext(), user.aluserReference.get(1).phone) }

        } else {
            tvReference2.visibility = View.GONE
            tvReference2Val.visibility = View.GONE
        }
        // Same handling as the first reference, for the third entry.
        if (user.aluserReference.size > 2) {
            tvReference3.visibility = View.VISIBLE
            var refProfileVal3: String = ""
            if (user.aluserReference.get(2).name != "") refProfileVal3 = refProfileVal3 + user.aluserReference.get(2).name
            if (user.aluserReference.get(2).companyName != "") refProfileVal3 = refProfileVal3 + "\n" + user.aluserReference.get(2).companyName
            Log.v("IDM", "REFERENCE 3 VAL : " + refProfileVal3)
            if (refProfileVal3 != "") tvReference3Val.visibility = View.VISIBLE
            tvReference3Val.text = refProfileVal3
            if (user.aluserReference.get(2).phone != "") {
                tvReference3Phone.visibility = View.VISIBLE
                tvReference3Phone.text = user.aluserReference.get(2).phone
            } else {
                tvReference3Phone.visibility = View.GONE
            }
            tvReference3Phone.setOnClickListener { Utils.loadCall(getApplicationContext(), user.aluserReference.get(2).phone) }
        } else {
            tvReference3.visibility = View.GONE
            tvReference3Val.visibility = View.GONE
        }
    }

    /**
     * Makes the slot visible and attaches a tooltip whatever the type. The icon is chosen by
     * matching productType against the AppConstants values, and an unmatched type leaves the
     * previous drawable in place. A pending product gets a grey SRC_IN filter, which replaces the
     * primary tint set in initUi.
     */
    private fun setProducts(productType: Int, isPendingApproval: Boolean, image: ImageView, productName: String?) {
        image.visibility = View.VISIBLE
        image.setOnClickListener {

            // A new tooltip is built on each tap and anchored to the tapped icon. It closes on an
            // outside touch but not on a touch inside it.
            SimpleTooltip.Builder(this)
                    .anchorView(it)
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
                    .show();
        }
        when (productType) {
            AppConstants.SMALL_DIAMOND -> {
                image.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.icon_small_diamond))
                if (isPendingApproval) image.setColorFilter(ContextCompat.getColor(applicationContext, R.color.color_gray), PorterDuff.Mode.SRC_IN)
            }
            AppConstants.MID_DIAMOND -> {
                image.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.icon_mid_diamond))
                if (isPendingApproval) image.setColorFilter(ContextCompat.getColor(applicationContext, R.color.color_gray), PorterDuff.Mode.SRC_IN)
            }
            AppConstants.LARGE_DIAMOND -> {
                image.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.icon_large_diamond))
                if (isPendingApproval) image.setColorFilter(ContextCompat.getColor(applicationContext, R.color.color_gray), PorterDuff.Mode.SRC_IN)
            }
            AppConstants.CVD -> {
                image.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.icon_cvd))
                if (isPendingApproval) image.setColorFilter(ContextCompat.getColor(applicationContext, R.color.color_gray), PorterDuff.Mode.SRC_IN)
            }
            AppConstants.CLOSEOUT -> {
                image.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.icon_closeout))
                if (isPendingApproval) image.setColorFilter(ContextCompat.getColor(applicationContext, R.color.color_gray), PorterDuff.Mode.SRC_IN)
            }
            AppConstants.COLOR_STONE -> {
                image.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.icon_colored_stones))
                if (isPendingApproval) image.setColorFilter(ContextCompat.getColor(applicationContext, R.color.color_gray), PorterDuff.Mode.SRC_IN)
            }
            AppConstants.JEWELLERY -> {
                image.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.icon_jewelery))
                if (isPendingApproval) image.setColorFilter(ContextCompat.getColor(applicationContext, R.color.color_gray), PorterDuff.Mode.SRC_IN)
            }
            AppConstants.OTHER -> {
                image.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.icon_other))
                if (isPendingApproval) image.setColorFilter(ContextCompat.getColor(applicationContext, R.color.color_gray), PorterDuff.Mode.SRC_IN)
            }
        }
    }

    /**
     * Scales a fixed distance by screen density so the perspective matches across screens; a
     * density of 2.0 gives 16000. Both faces get the same value so the two halves of the flip
     * match.
     */
    private fun changeCameraDistance() {
        val distance = 8000
        val scale = resources.displayMetrics.density * distance
        cardFront.setCameraDistance(scale)
        cardBack.setCameraDistance(scale)
    }

    /**
     * Hides the team item on this screen every time the menu is prepared. Returning true keeps the
     * menu shown.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        val item = menu?.findItem(R.id.action_edit)
        var myTeam = menu?.findItem(R.id.action_my_team)
        myTeam?.setVisible(false)
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_profile, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Edit opens the sign-up screen with true, and change password opens its screen. Logout only
     * opens a confirmation dialog; the request starts from the dialog. Any other item falls
     * through to the base class.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null && item.itemId == R.id.action_edit) {
            goToSignUpScreen(true)
            return true
        } else if (item != null && item.itemId == R.id.action_change_pass) {
            goToChangePasswordScreen()
            return true
        } else if (item != null && item.itemId == R.id.action_logout) {
            val title = getString(R.string.txt_log_out)
            val message = getString(R.string.txt_logout_confirm)
            showLogoutConfirmDialog(title, message)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun showLogoutConfirmDialog(title: String, message: String) {
        var builder = AlertDialog.Builder(this)
        builder.setTitle(title)
        builder.setMessage(message)
        // OK starts logout with isRetry left false, so a 401 or 500 may still trigger one token
        // refresh. Both buttons just cancel the dialog afterwards.
        builder.setPositiveButton(getString(R.string.txt_ok), object : DialogInterface.OnClickListener {
            override fun onClick(dlg: DialogInterface?, idx: Int) {
                userLogOut()
                dlg?.cancel()
            }
        })
        builder.setNegativeButton(getString(R.string.txt_cancel), object : DialogInterface.OnClickListener {
            override fun onClick(dlg: DialogInterface?, idx: Int) {
                dlg?.cancel()
            }
        })
        val currAlertDialog = builder.create()
        currAlertDialog.show()
    }

    private fun userLogOut(isRetry: Boolean = false) {
        // The rlAnimate overlay stays visible while the request runs and is hidden on success or
        // final failure. It is left visible while a token refresh is pending.
        rlAnimate.visibility = View.VISIBLE
        val apiService = APIClient.getClient().create(ApiInterface::class.java)
        // A null stored token becomes the text "Bearer null" through string concatenation. A null
        // device token throws at the !! below, before any request is sent.
        val token = "Bearer " + getLibFile()?.token
        val device_token = getLibFile()?.deviceToken
        // The request runs on the io scheduler and both callbacks run on the main thread, which
        // lets them change views.
        val call = apiService.logoutUser(token, device_token!!).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe({ result ->
            rlAnimate.visibility = View.INVISIBLE
            Log.v("IDM", "LOG OUT RESPONSE : " + result.toString())
            // Success is judged by the status_code field in the response body, where 200 or 204
            // counts. Any other value shows the body's message field in an alert.
            if ((200 == result.asJsonObject.get("status_code").asInt) || (204 == result.asJsonObject.get("status_code").asInt)) {
                // Keep device token and country code across the cache reset
                val deviceToken = getLibFile()?.deviceToken
                val countryCode = getLibFile()?.countryCode
                // The two saved values are read before the cache and user records are cleared,
                // then written back. They are forced with !!, so a null in either throws after the
                // session is already cleared.
                getLibFile()?.clearCache()
                getLibFile()?.clearCurrentUser(applicationContext)
                getLibFile()?.clearCurrentUserWrapper(applicationContext)
                getLibFile()?.setDeviceToken(deviceToken!!)
                getLibFile()?.setCountryCode(countryCode!!)
                // Leaves for the login screen only once the stored session has been reset.
                goToLoginWithClearCache()
            } else {
                showOkAlertMessage(getString(R.string.txt_failed), result.asJsonObject.get("message").asString, false)
            }
        }, { e ->
            if (!isRetry && ((e as? HttpException)?.code() == 401 || (e as? HttpException)?.code() == 500)) {
                rlAnimate.visibility = View.VISIBLE
                refreshToken()
            } else {
                rlAnimate.visibility = View.INVISIBLE
                showOkAlertMessage(getString(R.string.txt_failed), getString(R.string.txt_something_wrong), false)
            }
            // The stack trace and message are logged in both error branches, including the one
            // that goes on to refresh the token.
            e.printStackTrace()
            Log.v("IDM", "LOG OUT RESPONSE FAILED : " + e.localizedMessage)
        })

    }
}
