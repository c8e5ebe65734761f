/*
 * Shows the terms and conditions from a bundled HTML asset in a WebView under a toolbar. Both the
 * toolbar's back arrow and the system back button close the screen with a left-to-right slide.
 */
package com.app.gdca

import android.graphics.Color
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.ActionBar
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.TextView

class ActivityTermsCondition : ActivityBase() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terms_conditions)
        initData()
        initUi()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Called after super.onBackPressed so the slide replaces the default closing animation.
        overridePendingTransition(R.anim.slide_in_from_left_to_right, R.anim.slide_out_from_left_to_right)
        finish()

    }





    override fun initData(){
        super.initData()
    }

    private fun initUi(){

        //Change Back Navigation Drawable
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // Custom back icon. Its tap arrives in onOptionsItemSelected as android.R.id.home.
        toolbar.navigationIcon = ContextCompat.getDrawable(applicationContext, R.mipmap.icon_header_back)

        setSupportActionBar(findViewById(R.id.toolbar))
        if (supportActionBar != null) {
            // The toolbar title is blanked, so only tvTitle, drawn with the app font, shows a
            // heading.
            supportActionBar!!.title = ""
        }
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME or ActionBar.DISPLAY_HOME_AS_UP)
        }

        val tvTitle = findViewById<TextView>(R.id.tvTitle)
        tvTitle.typeface = appData?.fontRegular

        val webSettings: WebSettings = findViewById<WebView>(R.id.wvTerms).settings
        // JavaScript is enabled for the local asset page. The transparent background lets the
        // layout behind show through.
        webSettings.javaScriptEnabled = true
        findViewById<WebView>(R.id.wvTerms).loadUrl("file:///android_asset/Terms_Condition.html")
        findViewById<WebView>(R.id.wvTerms).setBackgroundColor(Color.TRANSPARENT);

    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Routes the up arrow through onBackPressed, so both exits share the same animation.
        return if (item != null && item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else super.onOptionsItemSelected(item)
    }
}
