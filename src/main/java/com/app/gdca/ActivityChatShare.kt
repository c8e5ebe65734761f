/*
 * Acts as a share target. It reads text or images from an incoming SEND or SEND_MULTIPLE intent
 * into the shared bundle, then lists the saved chat users so one can be picked. initData runs
 * before initUi, so the bundle is filled before the list and its adapter exist. The adapter gets
 * this activity along with the users, which gives it a path to shared. If no users are stored, a
 * no-data view is shown and no adapter is created.
 */
package com.app.gdca

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.support.v4.content.ContextCompat
import android.support.v7.app.ActionBar
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.MenuItem
import android.view.View
import com.app.gdca.adapter.AdapterChatShare
import com.app.gdca.model.ChatUser
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.android.synthetic.main.activity_message.*

class ActivityChatShare : ActivityBase() {

    private lateinit var adpChatShare: AdapterChatShare
    private lateinit var alChatUsers: ArrayList<ChatUser>
    // What was shared, handed to the chosen member's thread, which sends it
    val shared = Bundle()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message)
        initData()
        getChatUsers()
        initUi()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.slide_in_from_left_to_right, R.anim.slide_out_from_left_to_right)
        finish()
    }

    override fun initData() {
        super.initData()
        alChatUsers = ArrayList()
        // alChatUsers is created here, before initUi adds to it, because the lateinit list would
        // throw if it were read first.
        handleShareIntent()
    }

    private fun handleShareIntent(){
        if(intent?.action == Intent.ACTION_SEND){
            // Only an exact "text/plain" type is read as text, while any "image/" subtype is read
            // as an image. Other types leave shared empty.
            if("text/plain" == intent.type){
                handleSendText(intent)
            }else if(intent.type?.startsWith("image/") == true){
                handleSendImage(intent)
            }
        }else if(intent?.action == Intent.ACTION_SEND_MULTIPLE){
            // A multiple share is read only for image types, so multiple text or mixed shares
            // store nothing.
            if(intent.type?.startsWith("image/") == true){
                handleSendMultipleImages(intent)
            }
        }
    }

    private fun handleSendText(intent: Intent){
        val message: String? = intent.getStringExtra(Intent.EXTRA_TEXT)
        if(message != null){
                    Log.v("IDM", "SHARED DATA : MESSAGE : " + message)
                    shared.putString(Intent.EXTRA_TEXT, message)
        }
    }

    private fun handleSendImage(intent: Intent){
        // The cast is a safe `as?`, so an extra that is not a Uri is treated the same as a missing
        // one.
        val imageUri: Uri? = intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri
        if (imageUri != null){
            Log.v("IDM", "SHARED DATA : SINGLE IMAGE : " + imageUri.toString())
            // A single image is wrapped in a one-item list under EXTRA_STREAM, so the receiver
            // reads single and multiple image shares from the same key and type.
            shared.putParcelableArrayList(Intent.EXTRA_STREAM, arrayListOf(imageUri))
        }
    }

    private fun handleSendMultipleImages(intent: Intent){
        val imageUris: ArrayList<Uri>? = intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
        if (imageUris != null){
            Log.v("IDM", "SHARED DATA : MULTIPLE IMAGE : " + imageUris.toString())
            shared.putParcelableArrayList(Intent.EXTRA_STREAM, imageUris)
        }
    }

    private fun initUi() {
        toolbar.navigationIcon = ContextCompat.getDrawable(applicationContext, R.mipmap.icon_header_back)
        setSupportActionBar(toolbar)
        if (supportActionBar != null)
            supportActionBar!!.title = ""
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME or ActionBar.DISPLAY_HOME_AS_UP)
        tvTitle.typeface = appData?.fontRegular
        tvTitle.text = getString(R.string.txt_send_to)

        tvNoData.typeface = appData?.fontRegular

        // The stored users string is parsed only when it is not empty text. Otherwise the list
        // stays empty and the no-data view is shown.
        if (libFile?.getChatUsersList() != "") {
            alChatUsers.addAll(Gson().fromJson<Any>(libFile?.getChatUsersList(), object : TypeToken<ArrayList<ChatUser>>() {}.type) as ArrayList<ChatUser>)
        }

        val mLayoutManager = LinearLayoutManager(this@ActivityChatShare)
        rvMessage.layoutManager = mLayoutManager
        val dividerItemDecoration = DividerItemDecoration(rvMessage.context, mLayoutManager.orientation)
        rvMessage.addItemDecoration(dividerItemDecoration)

        // adpChatShare is assigned only in this branch, so it stays uninitialized when there are
        // no users and must not be read in that case.
        if (alChatUsers.size > 0) {
            llNoData.visibility = View.GONE
            adpChatShare = AdapterChatShare(applicationContext, this@ActivityChatShare, alChatUsers)
            rvMessage.adapter = adpChatShare
        }else{
            llNoData.visibility = View.VISIBLE
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null && item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
