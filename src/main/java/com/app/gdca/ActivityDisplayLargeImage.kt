/*
 * Shows one image at full size. Its path comes from the intent extra "SELECTED_IMAGE". A path
 * inside the app's external data folder is decoded directly from disk. Any other value is treated
 * as a server path: it is appended to AppConstants.URL_BASE_IMAGE and loaded with Glide.
 */
package com.app.gdca

import android.graphics.BitmapFactory
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.ActionBar
import android.util.Log
import android.view.MenuItem
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.activity_display_large_image.*

class ActivityDisplayLargeImage : ActivityBase() {

    private lateinit var imagePath: String



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_display_large_image)
        // initUi reads the lateinit imagePath, so initData must run first.
        initData()
        initUi()
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    override fun initData() {
        super.initData()
        imagePath = intent.getStringExtra("SELECTED_IMAGE")
        Log.v("IDM", "SELECTED IMAGE : ${imagePath}")
    }

    private fun initUi() {
        toolbar.navigationIcon = ContextCompat.getDrawable(applicationContext, R.drawable.icon_back_left)
        setSupportActionBar(toolbar)
        supportActionBar?.setTitle("")
        supportActionBar?.setDisplayOptions(
            ActionBar.DISPLAY_HOME_AS_UP or ActionBar.DISPLAY_SHOW_HOME
        )
        Log.v("IDM", "SELECTED IMAGE PATH : ${imagePath}")
        // Images in the app's own storage are decoded locally, anything else is loaded from the server
        if (imagePath.contains("/storage/emulated/0/Android/data/com.app.gdca/")) {
            // decodeFile returns null for a file it cannot read, and the view is then left without
            // an image.
            val myBitmap = BitmapFactory.decodeFile(imagePath)
            ivLargeImg.setImageBitmap(myBitmap)
        } else {
            // For example, if imagePath is "x.jpg", Glide fetches URL_BASE_IMAGE followed by
            // "x.jpg". requestOptions must already be set, or the !! throws.
            Glide.with(this)
                .asBitmap()
                .load(AppConstants.URL_BASE_IMAGE + imagePath)
                .apply(requestOptions!!)
                .into(ivLargeImg)
        }
    }


    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null && item.itemId == android.R.id.home) {

            // The toolbar up arrow closes the screen the same way the back key does.
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
