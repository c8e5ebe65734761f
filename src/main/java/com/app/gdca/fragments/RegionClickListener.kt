/*
 * Handles a tap on one row of the region list. It shows the chosen region's title, stores its id
 * and title in the sign-up activity's data, then closes the region dialog.
 */
package com.app.gdca.fragments

import android.view.View

import com.app.gdca.ActivitySignUp

internal class RegionClickListener(private val adapter: FragmentUserDetail.AdapterRegionList, private val position: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        adapter.fragment.tvRegion.text = adapter.alRegion!![position].title

        (adapter.fragment.activity as ActivitySignUp).signUpData.regionId = adapter.alRegion!![position].id
        (adapter.fragment.activity as ActivitySignUp).signUpData.region = adapter.alRegion!![position].title

        adapter.fragment.dialog.cancel()
    }
}
