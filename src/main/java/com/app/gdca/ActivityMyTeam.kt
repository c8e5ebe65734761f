/*
 * Shows the signed-in user's team members in a swipe-to-refresh list, and lets the user invite a
 * member by email from a dialog. onCreate registers the activity for token refreshes, builds the
 * shared list, wires it into the adapter and then posts the first fetch. Every request runs
 * through Retrofit and RxJava, with network work on the io scheduler and results handled on the
 * main thread. A successful invite or delete reloads the list through getTeamMembers. An HTTP 401
 * on the list fetch triggers refreshToken, and getRefreshedToken then retries the fetch.
 */
package com.app.gdca

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.ActionBar
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import com.app.gdca.adapter.AdapterMyTeam
import com.app.gdca.model.MyTeam
import com.app.gdca.network.APIClient
import com.app.gdca.network.ApiInterface
import com.app.gdca.util.Validator
import com.app.hy.util.NetWorkConnection
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_my_team.*

import retrofit2.HttpException

class ActivityMyTeam : ActivityBase(), TokenCallBack
{
    // Backing list handed to AdapterMyTeam in initUi. After that, the code only clears and refills
    // it in place and never reassigns it.
    lateinit var alMyTeam : ArrayList<MyTeam>
    lateinit var adpMyTeam : AdapterMyTeam
    // Paging values sent with every list fetch. This class never changes them, so each fetch asks
    // for offset 0 with up to 100 rows, and the offset == 0 branches below always run.
    var offset = 0
    var limit = 100

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_team)
        // Registers this activity so that getRefreshedToken receives the new token after
        // refreshToken is called from the 401 branch of getTeamMembers.
        setTokenCallBack(this)
        // initData has to run before initUi, because initUi passes the lateinit alMyTeam to the
        // adapter and would throw if it were still unset.
        initData()
        initUi()

        // Runs the first load after the current UI pass, once swipeRefresh is attached. Without a
        // connection no request is made and only an alert is shown.
        swipeRefresh.post {
            if(NetWorkConnection.isNetworkConnected(applicationContext)){
                swipeRefresh.isRefreshing = true
                getTeamMembers(offset, limit)
            }
            else showOkAlertMessage(getString(R.string.txt_message), getString(R.string.txt_no_internet_connection), false)
        }
    }

    override fun onBackPressed()
    {
        super.onBackPressed()
        overridePendingTransition(R.anim.slide_in_from_left_to_right, R.anim.slide_out_from_left_to_right)
        finish()
    }

    // Stores the refreshed token, then repeats the list fetch with the same paging values. Only
    // the list fetch is retried this way; invite and delete never request a refresh.
    override fun getRefreshedToken(result : String)
    {
        libFile?.setToken(result)
        getTeamMembers(offset, limit)
    }

    //region :: Init data
    override fun initData()
    {
        super.initData()
        alMyTeam = ArrayList()
    }
    //endregion

    //region :: Init UI
    private fun initUi()
    {
        toolbar.navigationIcon = ContextCompat.getDrawable(applicationContext, R.mipmap.icon_header_back)
        setSupportActionBar(toolbar)
        supportActionBar?.title = ""
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP or ActionBar.DISPLAY_SHOW_HOME)

        tvTitle.typeface = appData?.fontRegular
        tvNoData.typeface = appData?.fontRegular

        // The adapter also receives this activity, besides the shared list.
        rvMyTeam.layoutManager = LinearLayoutManager(applicationContext)
        adpMyTeam = AdapterMyTeam(applicationContext, this, alMyTeam)
        rvMyTeam.adapter = adpMyTeam

        // Pull-to-refresh reloads from the current offset. When offline, the spinner is switched
        // off here because no request will run to clear it.
        swipeRefresh.setOnRefreshListener {
            if(NetWorkConnection.isNetworkConnected(applicationContext))
                getTeamMembers(offset, limit)
            else {
                swipeRefresh.isRefreshing = false
                showOkAlertMessage(getString(R.string.txt_message), getString(R.string.txt_no_internet_connection), false)
            }
        }

        fabAddMember.setOnClickListener {
            showInviteDialog()
        }
    }

    private fun showInviteDialog()
    {
        // Touching outside does not close the dialog. Only ivClose or a send that passes
        // validation dismisses it.
        val dialog = Dialog(this, R.style.ApprovalDialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setContentView(R.layout.item_dialog_invite_member)

        val ivClose = dialog.findViewById<ImageView>(R.id.ivClose)
        ivClose.setOnClickListener {
            dialog.cancel()
        }

        val etEmail = dialog.findViewById<EditText>(R.id.etEmail)
        etEmail.typeface = appData?.fontRegular

        val btnSend = dialog.findViewById<Button>(R.id.btnSend)
        btnSend.typeface = appData?.fontRegular
        // The dialog is cancelled before the connectivity check, so an offline send discards the
        // typed email and only shows the alert.
        btnSend.setOnClickListener {
            hideSoftKeyboard()
            if(validated(etEmail))
            {
                dialog.cancel()
                if(NetWorkConnection.isNetworkConnected(applicationContext))
                    inviteTeamMember(etEmail.text.toString())
                else showOkAlertMessage(getString(R.string.txt_message), getString(R.string.txt_no_internet_connection), false)
            }
        }

        dialog.show()
    }

    // Checks for an empty field first, then the email format. An empty field therefore gets the
    // "enter email" message rather than the "invalid email" one. Returns true only when both
    // checks pass. Snackbars anchor to clBack.
    private fun validated(etEmail: EditText) : Boolean
    {
        if(!Validator.validateNameNotNull(etEmail.text.toString()))
        {
            showSnackBar(findViewById<View>(R.id.clBack), getString(R.string.txt_err_email))
            return false
        }

        if(!Validator.validateEmail(etEmail.text.toString()))
        {
            showSnackBar(findViewById<View>(R.id.clBack), getString(R.string.txt_err_valid_email))
            return false
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean
    {
        // The toolbar's up arrow goes through onBackPressed, so it plays the same exit animation
        // as the back key.
        if(item?.itemId == android.R.id.home)
        {
            onBackPressed()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    //endregion

    //region :: Api call to fetch team members
    @SuppressLint("CheckResult")
    private fun getTeamMembers(offset : Int, limit : Int)
    {
        // A service is created on each call. The !! on userId throws before any request is sent if
        // libFile or its userId is null.
        val apiService = APIClient.getClient().create(ApiInterface::class.java)
        apiService.getTeamMembers("Bearer ${libFile?.token}", libFile?.userId!!.toInt(), offset, limit)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { result ->
                            swipeRefresh.isRefreshing = false
                            Log.v("IDM", "TEAM MEMBER LIST RESPONSE : $result")
                            // Success is decided by status_code inside the parsed response body,
                            // not only by the HTTP status.
                            if(result["status_code"].asInt == 200)
                            {
                                llNoData.visibility = View.GONE

                                // Offset 0 means a fresh load, so the list is cleared before the
                                // new rows are appended. For example, three members returned at
                                // offset 0 replace whatever was shown with exactly those three.
                                if(offset == 0) alMyTeam.clear()
                                alMyTeam.addAll(Gson().fromJson(result["TeamDetails"].asJsonArray.toString(), object : TypeToken<ArrayList<MyTeam>>(){}.type))

                                // A first page goes through runLayoutAnimation. Later pages only
                                // notify the adapter that the data changed.
                                if(offset == 0) runLayoutAnimation(rvMyTeam)
                                else adpMyTeam.notifyDataSetChanged()
                            }
                            else
                            {
                                // A 403 or 404 body (no members left) empties the list and shows
                                // the empty-state view.
                                if(result["status_code"].asInt == 403 || result["status_code"].asInt == 404)
                                {
                                    alMyTeam.clear()
                                    adpMyTeam.notifyDataSetChanged()
                                    llNoData.visibility = View.VISIBLE
                                }
                                else
                                {
                                    // Any other status code shows the server's message, but only
                                    // when loading the first page.
                                    if(offset == 0) showOkAlertMessage(getString(R.string.txt_failed), result["message"].asString, false)
                                }
                            }
                        },
                        { error ->
                            if((error as? HttpException)?.code() == 401){
                                swipeRefresh.isRefreshing = true
                                refreshToken()
                            }
                            else
                            {
                                swipeRefresh.isRefreshing = false
                                showOkAlertMessage(getString(R.string.txt_failed), getString(R.string.txt_something_wrong), false)
                            }
                            error.printStackTrace()
                            Log.v("IDM", "TEAM MEMBER LIST RESPONSE FAILED : ${error.localizedMessage}")
                        }
                )
    }
    //endregion

    //region :: Api call for invite team member
    @SuppressLint("CheckResult")
    private fun inviteTeamMember(email: String)
    {
        val apiService = APIClient.getClient().create(ApiInterface::class.java)
        // Sends the email for the current user id. Both 200 and 201 count as success: a toast is
        // shown and the list reloads with the spinner on.
        apiService.inviteTeamMember("Bearer ${libFile?.token}", libFile?.userId!!.toInt(), email)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { result ->
                            swipeRefresh.isRefreshing = false
                            Log.v("IDM", "INVITE TEAM MEMBER RESPONSE : $result")
                            if(result["status_code"].asInt == 200 || result["status_code"].asInt == 201)
                            {
                                Toast.makeText(this, getString(R.string.txt_invitation_sent_success), Toast.LENGTH_LONG).show()

                                swipeRefresh.isRefreshing = true
                                getTeamMembers(offset, limit)
                            }
                            else
                            {
                                // offset is still 0 here, so a rejected invite always shows the
                                // server's message.
                                if(offset == 0) showOkAlertMessage(getString(R.string.txt_failed), result["message"].asString, false)
                            }
                        },
                        { error ->
                            swipeRefresh.isRefreshing = false
                            showOkAlertMessage(getString(R.string.txt_failed), getString(R.string.txt_something_wrong), false)
                            error.printStackTrace()
                            Log.v("IDM", "INVITE TEAM MEMBER RESPONSE FAILED : ${error.localizedMessage}")
                        }
                )
    }
    //endregion

    //region :: Api call for delete team member
    @SuppressLint("CheckResult")
    fun deleteTeamMember(email: String)
    {
        // Public, so code holding this activity can call it. It sends only the token and the
        // email, with no user id. The response handling mirrors inviteTeamMember: 200 or 201 shows
        // a toast and reloads the list.
        val apiService = APIClient.getClient().create(ApiInterface::class.java)
        apiService.deleteTeamMember("Bearer ${libFile?.token}", email)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { result ->
                            swipeRefresh.isRefreshing = false
                            Log.v("IDM", "DELETE TEAM MEMBER RESPONSE : $result")
                            if(result["status_code"].asInt == 200 || result["status_code"].asInt == 201)
                            {
                                Toast.makeText(this, getString(R.string.txt_member_delete_success), Toast.LENGTH_LONG).show()

                                swipeRefresh.isRefreshing = true
                                getTeamMembers(offset, limit)
                            }
                            else
                            {
                                // A non-success status shows the server's message. The list is
                                // left as it was until the next refresh.
                                if(offset == 0) showOkAlertMessage(getString(R.string.txt_failed), result["message"].asString, false)
                            }
                        },
                        { error ->
                            swipeRefresh.isRefreshing = false
                            // A transport or HTTP error, including a 401, only stops the spinner
                            // and shows the generic failure alert. No token refresh is attempted.
                            showOkAlertMessage(getString(R.string.txt_failed), getString(R.string.txt_something_wrong), false)
                            error.printStackTrace()
                            Log.v("IDM", "DELETE TEAM MEMBER RESPONSE FAILED : ${error.localizedMessage}")
                        }
                )
    }
    //endregion
}
