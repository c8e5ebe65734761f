/*
 * Base activity that subclasses extend to share setup, screen navigation, dialogs, animations and
 * two network calls. initData must run first: it fills appData, libFile, the two date formats and
 * the Glide request options, and other members read them later (showSnackBar reads a font from
 * appData; refreshToken and getChatUsers read the token from libFile). Each goTo method builds an
 * explicit Intent, adds extras under fixed string keys, starts the target screen and applies a
 * slide transition. Some start for a result with codes 1, 12 or 15, and several also finish this
 * activity or clear the task. refreshToken hands a new token to the callback set through
 * setTokenCallBack, while getChatUsers stores the returned users array in libFile as a JSON
 * string.
 */
package com.app.gdca

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Build
import android.support.design.widget.Snackbar
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View
import android.view.animation.AnimationSet
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import com.app.gdca.model.AppData
import com.app.gdca.model.ChatUser
import com.app.gdca.model.CountryList
import com.app.gdca.model.PostData
import com.app.gdca.model.Product
import com.app.gdca.model.UserApprovals
import com.app.gdca.model.UserData
import com.app.gdca.network.APIClient
import com.app.gdca.network.ApiInterface
import com.app.hy.util.LibFile
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

open class ActivityBase : AppCompatActivity() {

    @JvmField protected var appData: AppData? = null
    @JvmField protected var libFile: LibFile? = null
    /**
     * Set in initData to date-only "yyyy-MM-dd" in the device locale and default time zone.
     */
    protected var dateFormat: SimpleDateFormat? = null
    /**
     * Full "yyyy-MM-dd HH:mm:ss" timestamps, read and written in UTC (set in initData).
     */
    protected var dateFormatter: SimpleDateFormat? = null
    /**
     * Glide options shared by image loads; the circle variant below differs only by circleCrop.
     */
    protected var requestOptions: RequestOptions? = null
    protected var requestOptionsCircle: RequestOptions? = null
    protected fun getAppData() = appData
    protected fun getLibFile() = libFile
    /**
     * Null until setTokenCallBack is called; refreshToken uses a safe call, so with no callback a
     * refreshed token is dropped.
     */
    protected var callBack: TokenCallBack? = null

    // Sets the callback that receives refreshed tokens
    fun setTokenCallBack(callBack: TokenCallBack) {
        // Subclasses must call it themselves, or refreshToken has nowhere to deliver the new
        // token.
        this.callBack = callBack
    }

    /**
     * Must run before any member that touches these fields. It is open so subclasses can extend
     * the setup, and they should call super to keep these values.
     */
    open fun initData() {
        appData = AppData.getInstance(applicationContext)
        libFile = LibFile.getInstance(applicationContext)

        dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

        // Images are cached on disk but not in memory, so every display decodes again from disk or
        // network; icon_no_image shows while loading.
        requestOptions = RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .skipMemoryCache(true)
                .placeholder(R.drawable.icon_no_image)

        requestOptionsCircle = RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .skipMemoryCache(true)
                .placeholder(R.drawable.icon_no_image)
                .circleCrop()

        // The timestamp formatter is pinned to UTC while dateFormat uses the default zone. A UTC
        // time near midnight can therefore fall on a different calendar day when shown through
        // dateFormat.
        dateFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        dateFormatter?.timeZone = TimeZone.getTimeZone("UTC")
    }

    /**
     * On API 21+ the logo view is shared with the login screen under the transition name "logo",
     * which the target layout must also use; older devices fall back to the slide animation.
     */
    protected fun goToLoginScreen(ivLogo: View) {
        val intent = Intent(this, ActivityLogin::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val options = ActivityOptions.makeSceneTransitionAnimation(this, ivLogo, "logo").toBundle()
            startActivity(intent, options)
        } else {
            startActivity(intent)
            overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left)
        }
    }

    /**
     * Request code 15 is also used by goToGuestSignUpScreen, so onActivityResult cannot tell the
     * two apart by code alone.
     */
    protected fun goToSignUpScreen(isEditProfile: Boolean) {
        val intent = Intent(this, ActivitySignUp::class.java)
        intent.putExtra("IS_EDIT_PROFILE", isEditProfile)
        startActivityForResult(intent, 15)
        overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left)
    }

    protected fun goToGuestSignUpScreen() {
        val intent = Intent(this, ActivityGuestSignUp::class.java)
        startActivityForResult(intent, 15)
        overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left)
    }

    protected fun goToGuestSignUpInfoScreen() {
        val intent = Intent(this, ActivityGuestSignupInfo::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left)
    }

    /**
     * Request code 1 identifies the country picker result in the caller's onActivityResult.
     */
    protected fun goToCountryListScreen() {
        val intent = Intent(this, ActivityCountryList::class.java)
        startActivityForResult(intent, 1)
        overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left)
    }

    protected fun goToForgotPasswordScreen() {
        val intent = Intent(this, ActivityForgotPassword::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left)
    }

    protected fun goToResetPasswordScreen(phone: String, token: String, email: String) {
        val intent = Intent(this, ActivityResetpassword::class.java)
        intent.putExtra("PHONE_NUMBER", phone)
        intent.putExtra("TOKEN", token)
        intent.putExtra("EMAIL", email)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left)
    }

    /**
     * Unlike goToResetPasswordScreen, this one finishes the current activity, so Back from the
     * next screen skips it.
     */
    protected fun goToResetPassword1Screen(phone: String, token: String, email: String) {
        val intent = Intent(this, ActivityResetPassword1::class.java)
        intent.putExtra("PHONE_NUMBER", phone)
        intent.putExtra("TOKEN", token)
        intent.putExtra("EMAIL", email)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left)
        finish()
    }

    protected fun goToMainScreen() {
        val intent = Intent(this, ActivityMain::class.java)
        // Assigning flags replaces any earlier ones; NEW_TASK with CLEAR_TASK empties the back
        // stack so ActivityMain becomes the root, and the added CLEAR_TOP follows. finish() then
        // closes this activity as well.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left)
        finish()
    }

    /**
     * Same task clearing as goToMainScreen, with the guest main screen as the new root.
     */
    protected fun goToGuestMainScreen() {
        val intent = Intent(this, ActivityGuestMain::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left)
        finish()
    }

    /**
     * Also clears the task, so a user waiting for approval cannot go back to earlier screens.
     */
    protected fun goToPendingProfileApprovalScreen() {
        val intent = Intent(this, ActivityPendingProfileApproval::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left)
        finish()
    }

    /**
     * An ArrayList is passed through the Serializable overload of putExtra, so every Product must
     * be serializable or writing the extra fails. Request code 12 marks the filter result.
     */
    protected fun goToFilterScreen(alProdAttribute: ArrayList<Product>) {
        val intent = Intent(this, ActivityFilter::class.java)
        intent.putExtra("PRODUCTS", alProdAttribute)
        startActivityForResult(intent, 12)
        overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left)
    }

    protected fun goToProfileScreen() {
        val intent = Intent(this, ActivityProfile::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left)
    }

    protected fun goToDirectoryScreen() {
        val intent = Intent(this, ActivityDirectory::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left)
    }

    protected fun goToTutorialScreen() {
        val intent = Intent(this, ActivityTutorial::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left)
    }

    protected fun goToOtherUserProfileScreen(user: UserData) {
        val intent = Intent(this, ActivityOtherUserprofile::class.java)
        intent.putExtra("SELECTED_USER", user)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left)
    }

    protected fun goToApprovalScreen() {
        val intent = Intent(this, ActivityApproval::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left)
    }

    protected fun goToApprovalDetailScreen(approval: UserApprovals) {
        val intent = Intent(this, ActivityApprovalDetail::class.java)
        intent.putExtra("USER_APPROVAL", approval)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left)
    }

    protected fun goToGrayListScreen() {
        val intent = Intent(this, ActivityGrayList::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left)
    }

    protected fun goToMessageScreen() {
        val intent = Intent(this, ActivityMessage::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left)
    }

    protected fun goToChatThreadScreen(chatUser: ChatUser) {
        val intent = Intent(this, ActivityChatThread::class.java)
        intent.putExtra("SELECTED_CHAT_USER", chatUser)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left)
    }

    /**
     * postData is non-null even when isEditPost is false, so callers pass some PostData in every
     * case.
     */
    protected fun goToAddPostScreen(alProdAttribute: ArrayList<Product>, isEditPost: Boolean, postData: PostData) {
        val intent = Intent(this, ActivityAddPost::class.java)
        intent.putExtra("PRODUCTS", alProdAttribute)
        intent.putExtra("IS_EDIT_POST", isEditPost)
        intent.putExtra("POST_DATA", postData)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left)
    }

    /**
     * Shares the tapped view under the transition name "chatImage" on API 21+; below that only the
     * URL extra and the slide animation are used.
     */
    protected fun goToDisplayLargeImageScreen(view: View, imageUrl: String) {
        val intent = Intent(this, ActivityDisplayLargeImage::class.java)
        intent.putExtra("SELECTED_IMAGE", imageUrl)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val options = ActivityOptions.makeSceneTransitionAnimation(this, view, "chatImage").toBundle()
            startActivity(intent, options)
        } else {
            startActivity(intent)
            overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left)
        }
    }

    protected fun goToChangePasswordScreen() {
        val intent = Intent(this, ActivityChangePassword::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left)
    }

    protected fun goToMyTeamScreen() {
        val intent = Intent(this, ActivityMyTeam::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left)
    }

    protected fun goToSettingsScreen() {
        val intent = Intent(this, ActivitySettings::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left)
    }

    protected fun goToSubscriptionScreen() {
        val intent = Intent(this, ActivitySubscription::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left)
    }

    protected fun goToSocialChatScreen() {
        val intent = Intent(this, ActivitySocialChat::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left)
    }

    /**
     * Builds the Intent from applicationContext and clears the whole task like the main-screen
     * methods, but uses rotate animations. finish() ensures this activity does not stay alive
     * outside the new task.
     */
    protected fun goToLoginWithClearCache() {
        val intent = Intent(applicationContext, ActivityLogin::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        overridePendingTransition(R.anim.rotate_in, R.anim.rotate_out)
        finish()
    }

    /**
     * Reads countries.json from assets on the calling thread; a missing file throws IOException,
     * and use closes the reader. The TypeToken keeps the generic element type, so Gson builds
     * CountryList objects rather than maps.
     */
    protected fun getCountryList(): ArrayList<CountryList> {
        val inputStream = application.assets.open("countries.json")
        val jsonString = inputStream.bufferedReader().use { it.readText() }
        val mListType = object : TypeToken<ArrayList<CountryList>>() {

        }.type
        return Gson().fromJson(jsonString, mListType) as ArrayList<CountryList>
    }

    /**
     * With isFinish true the OK button finishes the activity before cancelling the dialog;
     * otherwise it only dismisses it.
     */
    protected fun showOkAlertMessage(title: String, message: String, isFinish: Boolean) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(title)
        builder.setMessage(message)
        builder.setNeutralButton(getString(R.string.txt_ok)) { dialog, _ ->
            if (isFinish) {
                finish()
                dialog.cancel()
            } else {
                dialog.cancel()
            }
        }
        val alert = builder.create()
        alert.show()
    }

    /**
     * Does nothing when no view has focus, since there is no window token to pass; flag 0 hides
     * the keyboard regardless of how it was opened.
     */
    protected fun hideSoftKeyboard() {
        if (currentFocus != null) {
            val inputMethodManager = getSystemService(
                    Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
        }
    }

    /**
     * A null view shows nothing. The text view is looked up by the design library's snackbar_text
     * id to restyle it white on black with the app font.
     */
    protected fun showSnackBar(view: View?, message: String) {
        if (view != null) {
            val snackBar = Snackbar.make(view, message, Snackbar.LENGTH_LONG)
            snackBar.view.setBackgroundColor(Color.BLACK)
            val textView = snackBar.view.findViewById<View>(R.id.snackbar_text) as TextView
            textView.setTextColor(Color.WHITE)
            // appData is null before initData, which sets a null typeface and leaves the default
            // font.
            textView.typeface = appData?.fontRegular
            snackBar.show()
        }
    }

    /**
     * AnimationSet(true) makes both animations share one interpolator. The set does not chain
     * them, so any ordering between them comes from offsets in the two resources.
     */
    protected fun animationBounce(onView: View) {
        val fadeInAnimation = AnimationUtils.loadAnimation(applicationContext, R.anim.pop_in)
        val fadeOutAnimation = AnimationUtils.loadAnimation(applicationContext, R.anim.pop_out)

        val animationSet = AnimationSet(true)
        animationSet.addAnimation(fadeInAnimation)
        animationSet.addAnimation(fadeOutAnimation)

        onView.startAnimation(animationSet)
    }

    /**
     * The order matters: the controller is set first, then the adapter rebinds its items, and
     * scheduleLayoutAnimation runs the fall-down animation on the next layout pass. Without the
     * notify call, items that are already laid out would not animate.
     */
    protected fun runLayoutAnimation(recyclerView: RecyclerView) {
        val context = recyclerView.context
        val controller = AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_fall_down)
        recyclerView.layoutAnimation = controller
        recyclerView.adapter?.notifyDataSetChanged()
        recyclerView.scheduleLayoutAnimation()
    }

    /**
     * Precondition: initData has run and libFile holds a token; otherwise the !! calls throw
     * before any request. The token is sent raw here, while getChatUsers prefixes it with "Bearer
     * ".
     */
    protected fun refreshToken() {
        var newToken = ""
        val mApiInterface = APIClient.getClient().create(ApiInterface::class.java)
        // subscribeOn puts the request on the IO scheduler wherever it appears in the chain;
        // observeOn delivers the response on the main thread.
        mApiInterface.refreshToken(libFile!!.token!!)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ response ->
                    Log.v("IDM", "REFRESH TOKEN RESPONSE : " + response["status_code"])

                    val statusCode = response["status_code"].asInt

                    // Any status other than 200 is ignored silently; the callback fires only with
                    // a new token.
                    if (statusCode == 200) {
                        newToken = response["token"].asString
                        callBack?.getRefreshedToken(newToken)
                    }
                }, {
                    // Network and parsing errors are only logged; the callback never hears about a
                    // failure.
                    it.printStackTrace()
                    Log.v("IDM", "REFRESH TOKEN RESPONSE FAILED : " + it.localizedMessage)
                })
    }

    /**
     * On status 200 the users array is saved to libFile as a JSON string, replacing what was
     * there. Other statuses and errors leave the stored list unchanged.
     */
    protected fun getChatUsers() {
        val mApiInterface = APIClient.getClient().create(ApiInterface::class.java)
        mApiInterface.getChatUsers("Bearer " + libFile?.token)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ response ->
                    Log.v("IDM", "CHAT USERS RESPONSE : $response")

                    val status = response["status_code"].asInt
                    if (status == 200) {
                        libFile?.let {
                            val users = response["users"].asJsonArray
                            it.setChatUsersList(users.toString())
                        }
                    }
                }, {
                    it.printStackTrace()
                    Log.v("IDM", "CHAT USERS RESPONSE FAILED : " + it.localizedMessage)
                })
    }

    /**
     * The bitmap takes its size from width and height, at 4 bytes per pixel with ARGB_8888
     * (100×200 is 80,000 bytes). The view itself is laid out at its layoutParams size, and
     * anything drawn beyond the bitmap is clipped.
     */
    protected fun loadBitmapFromView(v: View, width: Int, height: Int): Bitmap {
        val b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        v.layout(0, 0, v.layoutParams.width, v.layoutParams.height)
        v.draw(c)
        return b
    }
}
