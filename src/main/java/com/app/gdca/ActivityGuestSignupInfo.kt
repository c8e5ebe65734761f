/*
 * A static information screen that lists guest signup conditions and premium features. The only
 * setup is styling: the toolbar gets a back icon and the text views get the app's fonts. Both the
 * toolbar home button and the system back button leave with the same slide animation.
 */
package com.app.gdca

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.ActionBar
import android.view.MenuItem

import kotlinx.android.synthetic.main.activity_guest_signup_info.*

class ActivityGuestSignupInfo : ActivityBase() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guest_signup_info)

        initData()
        initUi()
    }

    // Adds the slide-out animation after the default back handling, then finishes the activity.
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.slide_in_from_left_to_right, R.anim.slide_out_from_left_to_right)
        finish()
    }

    // Nothing extra to prepare here, so it only runs the base setup.
    override fun initData() {
        super.initData()
    }

    private fun initUi() {
        toolbar.navigationIcon = ContextCompat.getDrawable(applicationContext, R.mipmap.icon_header_back)
        setSupportActionBar(toolbar)
        supportActionBar?.title = ""
        supportActionBar?.displayOptions = (ActionBar.DISPLAY_SHOW_HOME or ActionBar.DISPLAY_HOME_AS_UP)

        tvTitle.typeface = getAppData()?.fontRegular
        tvCond1.typeface = getAppData()?.fontRegular
        tvCond2.typeface = getAppData()?.fontRegular
        tvCond3.typeface = getAppData()?.fontRegular
        tvCond4.typeface = getAppData()?.fontRegular
        // The premium heading uses the medium font, while the condition and feature lines use the
        // regular one.
        tvPremiumFeature.typeface = getAppData()?.fontMedium
        tvPrem1.typeface = getAppData()?.fontRegular
        tvPrem2.typeface = getAppData()?.fontRegular
        tvPrem3.typeface = getAppData()?.fontRegular
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Sends the toolbar home tap through onBackPressed so that it leaves with the same
        // animation as the system back button.
        if (item?.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

}
