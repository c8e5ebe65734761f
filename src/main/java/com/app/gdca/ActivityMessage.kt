/*
 * Shows a list of chat users, filling it first from a cached JSON string and then from the server
 * each time the screen resumes. initData parses the cache and, when started with a message extra,
 * opens the thread screen for the user in that message's conversation. initUi sets up the
 * RecyclerView and empty-state view over alChatUsers, which the network callback later clears and
 * refills in place. When the server answers 401, refreshToken is called and the new token arrives
 * through getRefreshedToken, which saves it and repeats the request.
 */
package com.app.gdca

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.ActionBar
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.MenuItem
import android.view.View

import com.app.gdca.adapter.AdapterMessage
import com.app.gdca.model.ChatMessage
import com.app.gdca.model.ChatUser
import com.app.gdca.network.APIClient
import com.app.gdca.network.ApiInterface
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_message.*

import retrofit2.HttpException

class ActivityMessage : ActivityBase(), TokenCallBack {

    private lateinit var adpMessage: AdapterMessage
    /**
     * Filled by both initData and the server callback, which clear and re-add into this same
     * instance before notifying the adapter.
     */
    private lateinit var alChatUsers:ArrayList<ChatUser>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message)

        // hand this activity over as the token callback
        setTokenCallBack(this)
        // A recreated screen (rotation, process death) has already opened the message's thread.
        if (savedInstanceState != null) intent.removeExtra("MESSAGE_DATA")
        // initData has to run before initUi, because initUi decides between the adapter and the
        // empty view by the size of alChatUsers.
        initData()
        initUi()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.slide_in_from_left_to_right,R.anim.slide_out_from_left_to_right)
        finish()
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs right after onCreate, so the list is fetched when the screen first
        // appears and again on every return to it.
        getChatUsersList()
    }

    /**
     * Runs after refreshToken succeeds. The token is stored before the retry so that the retried
     * request builds its Bearer header from it.
     */
    override fun getRefreshedToken(result: String) {
        getLibFile()?.setToken(result)
        getChatUsersList()
    }

    override fun initData() {
        super.initData()
        alChatUsers = ArrayList()

        // Parsing is skipped when the cached string is empty, which leaves alChatUsers empty.
        if(getLibFile()?.getChatUsersList()!=""){
            alChatUsers.addAll(Gson().fromJson(getLibFile()?.getChatUsersList(), object : TypeToken<ArrayList<ChatUser>>() {}.type) as ArrayList<ChatUser>)
        }

        if(intent!=null && intent.hasExtra("MESSAGE_DATA")){
            val chatMessage = intent.getSerializableExtra("MESSAGE_DATA") as ChatMessage
            // open the chat thread of the first user in the message's conversation
            alChatUsers.forEach { chatUser ->
                if(chatUser.getConversationId()==chatMessage.getConversationId()){
                    val intent = Intent(applicationContext, ActivityChatThread::class.java)
                    intent.putExtra("SELECTED_CHAT_USER", chatUser)
                    startActivity(intent)
                    // forEach is inline, so this return leaves initData itself and not just the
                    // lambda. onCreate still goes on to initUi afterwards.
                    return
                }
            }
        }
    }

    private fun initUi() {
        toolbar.setNavigationIcon(ContextCompat.getDrawable(applicationContext, R.mipmap.icon_header_back))
        setSupportActionBar(toolbar)
        supportActionBar?.title = ""
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME or ActionBar.DISPLAY_HOME_AS_UP)
        tvTitle.typeface = appData?.getFontRegular()

        tvNoData.typeface = appData?.getFontRegular()

        val llmReviews = LinearLayoutManager(this)
        rvMessage.layoutManager = llmReviews

        val dividerItemDecoration = DividerItemDecoration(rvMessage.context, llmReviews.orientation)
        rvMessage.addItemDecoration(dividerItemDecoration)

        // With no cached users the adapter is left unset here, and the server callback creates it
        // later.
        if(alChatUsers.size>0){
            llNoData.visibility =View.GONE
            adpMessage = AdapterMessage(applicationContext,this@ActivityMessage, alChatUsers)
            rvMessage.adapter = adpMessage
        }else{
            llNoData.visibility = View.VISIBLE
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if(item!=null){
            if(item.itemId==android.R.id.home) {
                // The toolbar's up arrow goes through onBackPressed, so it gets the same slide
                // animation and finish.
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    @SuppressLint("CheckResult")
    private fun getChatUsersList(){
        val apiService = APIClient.getClient().create(ApiInterface::class.java)

        // The request runs on the io scheduler and its result comes back on the main thread, where
        // the callback changes views. The subscription is not kept, which the CheckResult
        // suppression allows.
        apiService.getChatUsers("Bearer ${getLibFile()?.token}").observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io()).subscribe(
                        { res ->
                            Log.v("IDM","CHAT USERS RESPONSE : "+res.toString())
                            // Any status other than 200 leaves both the cache and the shown list
                            // as they were.
                            if(res.get("status_code").asInt==200){
                                // The cache is written before the list is parsed again from it, so
                                // a later initData starts from the newest users.
                                getLibFile()?.setChatUsersList(res.get("users").asJsonArray.toString())
                                alChatUsers.clear()
                                if(getLibFile()?.getChatUsersList()!="")
                                    alChatUsers.addAll(Gson().fromJson(getLibFile()?.getChatUsersList(), object : TypeToken<ArrayList<ChatUser>>() {}.type) as ArrayList<ChatUser>)
                                // the adapter is only created in initUi when cached users existed
                                if(!::adpMessage.isInitialized){
                                    adpMessage = AdapterMessage(applicationContext,this@ActivityMessage, alChatUsers)
                                    rvMessage.adapter = adpMessage
                                }
                                // For example, if the server returns an empty users array, the
                                // list is cleared and the no-data view is shown again.
                                llNoData.visibility = if(alChatUsers.size>0) View.GONE else View.VISIBLE
                                adpMessage.notifyDataSetChanged()
                            }
                        },
                        { error ->
                            if(error is HttpException && error.code()==401){
                                refreshToken()
                            }
                            error.printStackTrace()
                            Log.v("IDM","CHAT USERS RESPONSE FAILED : "+error.localizedMessage)
                        })
    }
}
