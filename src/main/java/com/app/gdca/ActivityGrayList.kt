/*
 * Shows a searchable list of gray list entries fetched from the server, with pull-to-refresh. On
 * create the toolbar and RecyclerView are set up, then the first load starts. Each load runs off
 * the main thread and delivers its result on the main thread, where the entries are parsed, sorted
 * by name and put into a new adapter. Search text is passed to that adapter to filter it. A 401
 * response starts a token refresh through the base class, and the new token comes back through
 * getRefreshedToken, which repeats the load.
 */
package com.app.gdca

import android.app.SearchManager
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.ActionBar
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.SearchView
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View

import com.app.gdca.adapter.AdaptergrayList
import com.app.gdca.model.GrayList
import com.app.gdca.network.APIClient
import com.app.gdca.network.ApiInterface
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.Locale

import kotlinx.android.synthetic.main.activity_gray_list.*

import retrofit2.HttpException

/**
 * Registers itself as the TokenCallBack in onCreate so that the base class can hand back a
 * refreshed token after refreshToken().
 */
class ActivityGrayList : ActivityBase(), TokenCallBack {

    /**
     * Holds the entries parsed from the latest successful response, in server order; it is cleared
     * and refilled on each success.
     */
    private lateinit var alGrayList: ArrayList<GrayList>
    /**
     * Replaced by a new adapter on each successful load and left unset until the first one, which
     * is why the search listener checks isInitialized.
     */
    private lateinit var adpGrayList: AdaptergrayList
    // The gray list request in flight, disposed when the screen is destroyed.
    private var disposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gray_list)
        setTokenCallBack(this)

        initData()
        initUi()

        // Posting to the view delays the spinner and the first request until the layout has been
        // attached, so the refresh indicator is visible during the initial load.
        swipeRefresh.post {
            swipeRefresh.isRefreshing = true
            getGrayList()
        }
    }

    override fun onDestroy() {
        // Disposing stops a pending response from touching views after the activity is gone.
        disposable?.dispose()
        super.onDestroy()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.slide_in_from_left_to_right, R.anim.slide_out_from_left_to_right)
        finish()
    }

    /**
     * Stores the refreshed token first, because getGrayList reads it from getLibFile() to build
     * the Bearer header.
     */
    override fun getRefreshedToken(result: String) {
        getLibFile()?.setToken(result)
        getGrayList()
    }

    override fun initData() {
        super.initData()
        alGrayList = ArrayList()
    }

    private fun initUi() {
        toolbar.navigationIcon = ContextCompat.getDrawable(applicationContext, R.mipmap.icon_header_back)
        setSupportActionBar(toolbar)
        supportActionBar?.title = ""
        supportActionBar?.displayOptions = (ActionBar.DISPLAY_SHOW_HOME or ActionBar.DISPLAY_HOME_AS_UP)

        tvTitle.typeface = getAppData()?.fontRegular

        val linearLayoutManager = LinearLayoutManager(this)
        rvGrayList.layoutManager = linearLayoutManager
        val dividerItemDecoration = DividerItemDecoration(rvGrayList.context, linearLayoutManager.orientation)
        rvGrayList.addItemDecoration(dividerItemDecoration)

        swipeRefresh.setOnRefreshListener { getGrayList() }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_search, menu)
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val searchView = menu?.findItem(R.id.action_search)?.actionView as SearchView
        searchView.maxWidth = Integer.MAX_VALUE
        val searchEditText = searchView.findViewById<View>(R.id.search_src_text) as SearchView.SearchAutoComplete
        searchEditText.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.colorPrimary))
        searchEditText.setHintTextColor(Color.parseColor("#FFFFFF"))
        searchEditText.setTextColor(Color.parseColor("#FFFFFF"))
        searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Submitting does nothing more, because filtering already happens on every text
            // change.
            override fun onQueryTextSubmit(query: String): Boolean {
                return true
            }
            override fun onQueryTextChange(newText: String): Boolean {
                // The query is lowercased with the default locale before filtering. Typing before
                // the first load finishes is ignored because no adapter exists yet.
                val text = newText.toLowerCase(Locale.getDefault())
                if (::adpGrayList.isInitialized) {
                    adpGrayList.filter(text)
                }
                return true
            }
        })
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun getGrayList() {
        // The request is subscribed on the IO scheduler and observed on the main thread, so both
        // callbacks may update views directly.
        disposable = APIClient.getClient().create(ApiInterface::class.java)
                .getGrayList("Bearer " + getLibFile()?.token).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io()).subscribe({
                    swipeRefresh.isRefreshing = false
                    Log.v("IDM", "GRAY LIST RESPONSE : $it")
                    // Success depends on status_code in the JSON body as well as on the HTTP
                    // result. For example, an HTTP 200 whose body has status_code 500 shows the
                    // body's message in an alert.
                    if (it.get("status_code").asInt == 200) {
                        alGrayList.clear()
                        alGrayList.addAll(Gson().fromJson(it.get("grayLists").asJsonArray.toString(), object : TypeToken<ArrayList<GrayList>>() {}.type))
                        // The adapter gets a new list sorted by name, separate from alGrayList, so
                        // the adapter and alGrayList hold different list objects.
                        adpGrayList = AdaptergrayList(applicationContext, this, ArrayList(alGrayList.sortedWith(compareBy { it.name })))
                        rvGrayList.adapter = adpGrayList
                        runLayoutAnimation(rvGrayList)
                    } else {
                        showOkAlertMessage(getString(R.string.txt_failed), it.get("message").asString, false)
                    }
                }, {
                    // On a 401 the spinner stays on while the token is refreshed, and
                    // getRefreshedToken then reloads. Any other error stops the spinner and shows
                    // a generic failure alert.
                    if (it is HttpException && it.code() == 401) {
                        swipeRefresh.isRefreshing = true
                        refreshToken()
                    } else {
                        swipeRefresh.isRefreshing = false
                        showOkAlertMessage(getString(R.string.txt_failed), getString(R.string.txt_something_wrong), false)
                    }
                    it.printStackTrace()
                    Log.v("IDM", "GRAY LIST RESPONSE FAILED : ${it.localizedMessage}")
                })
    }

}
