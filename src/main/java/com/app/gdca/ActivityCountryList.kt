/*
 * Shows a scrollable list of countries and returns the one the user taps to the calling screen.
 * initData copies the entries from getCountryList into alCountryList, and initUi then hands that
 * list to AdapterCountryList. Each row shows a dial code and a name. Tapping a row puts that
 * CountryList into the activity's own intent, sets RESULT_OK with that intent and leaves through
 * onBackPressed, which plays the slide-out animation.
 */
package com.app.gdca

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.ActionBar
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.app.gdca.model.AppData
import com.app.gdca.model.CountryList
import kotlinx.android.synthetic.main.activity_country_list.*

class ActivityCountryList : ActivityBase() {

    private lateinit var alCountryList: ArrayList<CountryList>
    private lateinit var adpCountry: AdapterCountryList

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_country_list)
        // initData must run before initUi, because the adapter built there reads the lateinit
        // alCountryList.
        initData()
        initUi()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The system back key, the toolbar up arrow and a row tap all leave through here, so each
        // exit plays the same slide animation.
        overridePendingTransition(R.anim.slide_in_from_left_to_right, R.anim.slide_out_from_left_to_right)
        finish()
    }

    override fun initData() {
        super.initData()
        alCountryList = ArrayList<CountryList>()
        alCountryList.addAll(this.getCountryList())
    }

    private fun initUi() {
        toolbar.navigationIcon = ContextCompat.getDrawable(applicationContext, R.mipmap.icon_header_back)
        setSupportActionBar(toolbar)
        supportActionBar?.setTitle("")
        supportActionBar?.setDisplayOptions(
            ActionBar.DISPLAY_HOME_AS_UP or ActionBar.DISPLAY_SHOW_HOME
        )
        tvTitle.typeface = appData?.fontRegular

        val llManager = LinearLayoutManager(this)
        rvCountryList.layoutManager = llManager
        val dividerItemDecoration = DividerItemDecoration(rvCountryList.context,
            llManager.orientation)
        rvCountryList.addItemDecoration(dividerItemDecoration)
        // The adapter holds the activity so that a row click can set the result and close this
        // screen.
        adpCountry = AdapterCountryList(applicationContext, alCountryList, this)
        rvCountryList.adapter = adpCountry
    }

    class AdapterCountryList(
        context: Context, alCountryList: ArrayList<CountryList>,
        activity: ActivityCountryList
    ) : RecyclerView.Adapter<AdapterCountryList.MyViewHolder>() {

        internal var mcontext: Context? = null
        internal var appData: AppData? = null
        internal var alCountryList: ArrayList<CountryList>? = null
        internal var activity: ActivityCountryList? = null

        init {
            mcontext = context
            // AppData supplies the fonts that MyViewHolder applies to every row.
            appData = AppData.getInstance(mcontext!!)
            this.alCountryList = alCountryList
            this.activity = activity
        }

        override fun getItemCount(): Int {
            return alCountryList!!.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int):
                AdapterCountryList.MyViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_country_list, parent, false)
            return MyViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: AdapterCountryList.MyViewHolder, position: Int) {
            val country = alCountryList!!.get(position)
            holder.tvDialCode.text = country.dialCode
            holder.tvName.text = country.name

            holder.llMain.setOnClickListener {
                // The chosen country goes into the intent that started this activity, under the
                // key "SELECTED_COUNTRY", so that the same intent can serve as the result.
                activity?.getIntent()?.putExtra("SELECTED_COUNTRY",country)
                // The result has to be set before onBackPressed finishes the activity, or the
                // caller would not receive it.
                activity?.setResult(Activity.RESULT_OK, activity?.getIntent()!!)
                activity?.onBackPressed()
            }
        }



        /**
         * The holder is an inner class so that it can read the adapter's appData. The fonts are
         * set once when a row view is created, not again on each bind.
         */
        inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val llMain = view.findViewById(R.id.llMain) as LinearLayout
            val tvDialCode = view.findViewById(R.id.tvDialCode) as TextView
            val tvName = view.findViewById(R.id.tvName) as TextView

            init {
                tvDialCode.typeface = appData?.fontRegular
                tvName.typeface = appData?.fontRegular
            }
        }
    }


    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The toolbar up arrow arrives here as android.R.id.home and goes through the same back
        // path as the back key.
        if (item != null && item.itemId == android.R.id.home) {

            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
