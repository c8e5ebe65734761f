/*
 * Gives fragments shared setup and helpers: screen navigation with slide transitions, alerts,
 * snackbars, keyboard hiding, a bounce animation and an asynchronous token refresh. initData must
 * run while the fragment is attached, before helpers that read libFile; refreshToken dereferences
 * it with !! and throws otherwise. The refreshed token comes back only through the TokenCallBack
 * given to setTokenCallBack, so callers register it before calling refreshToken. Most helpers use
 * activity!!, so they work only while the fragment is attached.
 */
package com.app.gdca.fragments

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.util.Log
import android.view.View
import android.view.animation.AnimationSet
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import com.app.gdca.ActivityCountryList
import com.app.gdca.ActivityMain
import com.app.gdca.ActivityPendingProfileApproval
import com.app.gdca.ActivityTermsCondition
import com.app.gdca.R
import com.app.gdca.TokenCallBack
import com.app.gdca.model.AppData
import com.app.gdca.network.APIClient
import com.app.gdca.network.ApiInterface
import com.app.hy.util.LibFile
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.gson.JsonObject

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.text.SimpleDateFormat
import java.util.Locale

open class FragmentBase: Fragment() {
    protected var layoutView: View? = null
    /**
     * Null until initData runs; showSnackBar reads it with ?., so it does not throw before then.
     */
    protected var appData: AppData? = null
    /**
     * Null until initData runs; refreshToken reads it with !! and throws before then.
     */
    protected var libFile: LibFile? = null
    /**
     * The pattern gives a four-digit year, a two-digit month and a two-digit day joined by
     * hyphens, in the device's default locale.
     */
    protected var dateFormat: SimpleDateFormat? = null
    /**
     * Both Glide option sets cache every image variant on disk, bypass the memory cache and show
     * the no-image placeholder while loading; requestOptionsCircle also crops the image to a
     * circle.
     */
    protected var requestOptions: RequestOptions? = null
    protected var requestOptionsCircle: RequestOptions? = null
    protected var callBack: TokenCallBack? = null

    /**
     * callBack stays null until this is called, and refreshToken then hands the token to no one.
     */
    fun setTokenCallBack(callBack: TokenCallBack) {
        this.callBack = callBack
    }

    open fun initData() {
        // activity!! throws if the fragment is detached, so this is called only while it is
        // attached.
        this.appData = AppData.getInstance(this.activity!!.applicationContext)
        this.libFile = LibFile.getInstance(this.activity!!.applicationContext)
        this.dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        this.requestOptions = RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .skipMemoryCache(true)
                .placeholder(R.drawable.icon_no_image)
        this.requestOptionsCircle = RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .skipMemoryCache(true)
                .placeholder(R.drawable.icon_no_image)
                .circleCrop()
    }

    protected fun goToCountryListScreen() {
        // Request code 1 sends the picked result to this fragment's onActivityResult.
        startActivityForResult(Intent(activity, ActivityCountryList::class.java), 1)
        if (activity != null) {
            // overridePendingTransition applies to the startActivity just before it, so it must
            // stay after that call.
            activity!!.overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left)
        }
    }

    protected fun goToMainScreen() {
        val intent = Intent(activity, ActivityMain::class.java)
        // NEW_TASK together with CLEAR_TASK removes every activity already in the task, so Back
        // cannot return to the screens that led here.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        if (activity != null) {
            activity!!.overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left)
        }
        if (activity != null) {
            activity!!.finish()
        }
    }

    protected fun goToPendingProfileApprovalScreen() {
        // Launches the approval-pending screen with the same task clearing and finishing as
        // goToMainScreen.
        val intent = Intent(activity, ActivityPendingProfileApproval::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        if (activity != null) {
            activity!!.overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left)
        }
        if (activity != null) {
            activity!!.finish()
        }
    }

    protected fun goToTermsConditionScreen() {
        // With no flags and no finish, the host stays on the back stack, so Back returns here.
        val intent = Intent(activity, ActivityTermsCondition::class.java)
        startActivity(intent)
        if (activity != null) {
            activity!!.overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left)
        }
    }

    /**
     * When isFinish is true, the OK button closes the host activity as well as the dialog;
     * otherwise only the dialog closes.
     */
    protected fun showOkAlertMessage(title: String, message: String, isFinish: Boolean) {
        val dialogBuilder = AlertDialog.Builder(activity!!)
        dialogBuilder.setTitle(title)
        dialogBuilder.setMessage(message)
        dialogBuilder.setNeutralButton(getString(R.string.txt_ok)) { dialog, _ ->
            if (isFinish) {
                activity!!.finish()
                dialog.cancel()
            } else {
                dialog.cancel()
            }
        }

        val alert = dialogBuilder.create()
        alert.show()
    }

    protected fun hideSoftKeyboard() {
        // With no focused view there is nothing to hide and no window token to read, so the call
        // is skipped.
        if (activity!!.currentFocus != null) {
            val inputManager = (activity!!.getSystemService(Context.INPUT_METHOD_SERVICE)) as InputMethodManager
            inputManager.hideSoftInputFromWindow(activity!!.currentFocus.windowToken, 0)
        }
    }

    protected fun showSnackBar(layoutView: View?, message: String) {
        // A null layoutView makes this do nothing, so callers may pass a view that was never
        // inflated.
        if (layoutView != null) {
            val snackbar = Snackbar.make(layoutView, message, Snackbar.LENGTH_LONG)
            val sbView = snackbar.view
            sbView.setBackgroundColor(Color.BLACK)
            // The snackbar's own message TextView is found by the design library's snackbar_text
            // id so it can be recolored and given the app font.
            val textView = sbView.findViewById(R.id.snackbar_text) as TextView
            textView.setTextColor(Color.WHITE)
            textView.typeface = appData?.fontRegular
            snackbar.show()
        }
    }

    protected fun animationBounce(onView: View) {
        val myAnim = AnimationUtils.loadAnimation(activity, R.anim.pop_in)
        val myAnim2 = AnimationUtils.loadAnimation(activity, R.anim.pop_out)

        // true makes both animations share the set's interpolator; an AnimationSet starts its
        // children together, so any ordering between them comes from their own start offsets.
        val animationSet = AnimationSet(true)
        animationSet.addAnimation(myAnim)
        animationSet.addAnimation(myAnim2)

        onView.startAnimation(animationSet)
    }

    protected fun refreshToken() {
        val apiService = APIClient.getClient().create(ApiInterface::class.java)
        var token = ""
        // Needs initData to have run and a stored token, because both libFile and its token are
        // read with !! and throw otherwise.
        val call = apiService.refreshToken(libFile!!.token!!)
        // The call runs on the io scheduler, and results arrive on the main thread, after this
        // returns. So the new token reaches callers only through callBack.
        call.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe({ jsonElement: JsonObject ->
            // Only the status is logged, the response carries the new token
            Log.v("IDM", "REFRESH TOKEN RESPONSE : " + jsonElement.get("status_code"))

            // Any other status_code is dropped without notice, and callBack is not called.
            if (jsonElement.get("status_code").asInt == 200) {
                token = jsonElement.get("token").asString
                // Runs on the main thread because of observeOn, so the callback may touch views
                // directly.
                callBack?.getRefreshedToken(token)
            }
        }) { throwable: Throwable ->
            throwable.printStackTrace()
            // Failures are only logged; callBack gets nothing, so a caller waiting for a token is
            // never told.
            Log.v("IDM", "REFRESH TOKEN RESPONSE FAILED : " + throwable.localizedMessage)
        }
    }
}
