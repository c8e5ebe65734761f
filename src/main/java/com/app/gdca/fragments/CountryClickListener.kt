/*
 * Handles a tap on one row of the country list: it stores the chosen country's id and title in the
 * sign-up activity's data and shows the title. It then loads that country's regions into the
 * fragment's region list and resets any earlier region choice. Last, it closes the dialog.
 */
package com.app.gdca.fragments

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View

import com.app.gdca.ActivitySignUp
import com.app.gdca.R

internal class CountryClickListener(private val adapter: FragmentUserDetail.AdapterCountryList, private val position: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        (adapter.fragment.activity as ActivitySignUp).signUpData.countryId = adapter.alCountry!![position].id
        (adapter.fragment.activity as ActivitySignUp).signUpData.country = adapter.alCountry!![position].title

        adapter.fragment.tvCountry.text = adapter.alCountry!![position].title
        // The region picker is enabled only once a country is known, because its choices come from
        // the selected country.
        adapter.fragment.tvRegion.isEnabled = true

        // Replace the region choices with those of the selected country
        adapter.fragment.alRegion.clear()
        adapter.fragment.alRegion.addAll(adapter.alCountry!![position].alRegion)

        // Clearing the text lets the hint below show, since the earlier region may not belong to
        // the new country.
        adapter.fragment.tvRegion.text = ""

        val ssRegion = SpannableString(adapter.fragment.getString(R.string.txt_region) + "*")
        // The span runs from length - 1 to length, so only the appended asterisk turns red. For a
        // 7-character string, it covers index 6 to 7.
        ssRegion.setSpan(ForegroundColorSpan(Color.RED), ssRegion.length - 1, ssRegion.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        adapter.fragment.tvRegion.hint = ssRegion

        (adapter.fragment.activity as ActivitySignUp).signUpData.regionId = 0
        (adapter.fragment.activity as ActivitySignUp).signUpData.region = ""

        adapter.fragment.dialog.cancel()
    }
}
