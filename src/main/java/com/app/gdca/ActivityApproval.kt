/*
 * Shows the signed-in user's pending approvals in a swipe-to-refresh list loaded page by page from
 * the API. On create, notifications are cleared, the list and adapter are built, and the first
 * page is fetched. The activity and its adapter share one list, so each load or removal changes it
 * in place and then tells the adapter. A 401 reply starts a token refresh, and `getRefreshedToken`
 * stores the new token and fetches the same page again. An approval detail screen that returns
 * RESULT_OK removes the selected row.
 */
package com.app.gdca

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.ActionBar
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.MenuItem

import com.app.gdca.adapter.AdapterApproval
import com.app.gdca.model.UserApprovals
import com.app.gdca.network.APIClient
import com.app.gdca.network.ApiInterface
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_approval.*

import retrofit2.HttpException

class ActivityApproval : ActivityBase(), TokenCallBack {
    /**
     * Called once a token refresh finishes; it saves the token and retries with the current
     * `offset` and `limit`, closing the 401 loop started in the error handler.
     */
    override fun getRefreshedToken(result: String) {
        getLibFile()?.setToken(result)
        getUserApprovalList(offset, limit)
    }

    var offset = 0
    var limit = 100
    var selectedPostion = 0
    /**
     * Request code that `onActivityResult` checks before removing a row.
     */
    val LOAD_APPROVAL_DETAIL = 12
    private lateinit var alUserApproval: ArrayList<UserApprovals>
    private lateinit var adpApproval: AdapterApproval

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_approval)
        setTokenCallBack(this)

        initData()
        initUi()

        swipeRefresh.post {
            swipeRefresh.isRefreshing = true
            getUserApprovalList(offset, limit)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.slide_in_from_left_to_right, R.anim.slide_out_from_left_to_right)
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == LOAD_APPROVAL_DETAIL) {
            // Assumes `selectedPostion` still indexes the row that opened the detail screen, so
            // the list must not have been reloaded or reordered in between.
            alUserApproval.removeAt(selectedPostion)
            adpApproval.notifyDataSetChanged()
        }
    }

    override fun initData() {
        super.initData()
        alUserApproval = ArrayList()

        val mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Cancels every notification this app has posted whenever the screen opens.
        mNotificationManager.cancelAll()
    }

    private fun initUi() {
        toolbar.navigationIcon = ContextCompat.getDrawable(applicationContext, R.mipmap.icon_header_back)
        setSupportActionBar(toolbar)

        supportActionBar?.title = ""
        supportActionBar?.displayOptions = ActionBar.DISPLAY_SHOW_HOME or ActionBar.DISPLAY_HOME_AS_UP

        tvTitle.typeface = getAppData()?.getFontRegular()

        rvApproval.layoutManager = LinearLayoutManager(applicationContext)
        // The adapter holds the same `alUserApproval` instance, so it only needs a notify or
        // layout animation after the list changes.
        adpApproval = AdapterApproval(applicationContext, this, alUserApproval)
        rvApproval.adapter = adpApproval

        swipeRefresh.setOnRefreshListener({
            getUserApprovalList(offset, limit)
        })
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null && item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    fun getUserApprovalList(offset: Int, limit: Int) {
        val apiService = APIClient.getClient().create(ApiInterface::class.java)

        // Throws if the lib file or user id is null, or if the id is not numeric.
        apiService.getUserApprovalList("Bearer ${getLibFile()?.token}", getLibFile()?.userId!!.toInt(), offset, limit)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(Consumer<JsonObject> { jBase ->
                    swipeRefresh.isRefreshing = false
                    Log.v("IDM", "APPROVAL LIST RESPONSE : $jBase")
                    // Checks the `status_code` field in the response body, not the HTTP status,
                    // which Retrofit has already accepted.
                    if (jBase["status_code"].asInt == 200) {
                        // Offset 0 is a fresh load, so old rows are dropped; any other offset
                        // appends the page, e.g. offset 100 adds rows after the first 100.
                        if (offset == 0)
                            alUserApproval.clear()
                        alUserApproval.addAll(Gson().fromJson<ArrayList<UserApprovals>>(jBase["pendingApproval"].asJsonArray.toString(), object : TypeToken<ArrayList<UserApprovals>>() {}.type))
                        Log.v("IDM", "APPROVAL LIST SIZE ${alUserApproval.size}")
                        if (offset == 0)
                            runLayoutAnimation(rvApproval)
                        else
                            adpApproval.notifyDataSetChanged()
                    } else {
                        // Failures on later pages are ignored quietly, and only a failed first
                        // page shows an alert.
                        if (offset == 0)
                            showOkAlertMessage(getString(R.string.txt_failed), jBase["message"].asString, false)
                    }
                }, Consumer<Throwable> { throwable ->
                    val error = throwable as? HttpException
                    // Unauthorized: refresh the token, getRefreshedToken reloads the list
                    if (error?.code() == 401) {
                        // The spinner stays on during the refresh because the retry in
                        // `getRefreshedToken` turns it off when it succeeds.
                        swipeRefresh?.isRefreshing = true
                        refreshToken()
                    } else {
                        swipeRefresh?.isRefreshing = false
                        showOkAlertMessage(getString(R.string.txt_failed), getString(R.string.txt_something_wrong), false)
                    }
                    throwable.printStackTrace()
                    Log.v("IDM", "APPROVAL LIST RESPONSE FAILED : ${throwable.localizedMessage}")
                })
    }
}
