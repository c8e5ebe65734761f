/*
 * Shows the tutorial list from the server in a searchable, pull-to-refresh list. onCreate builds
 * the views and starts the first load. getTutorialList runs the request on an IO thread and
 * handles the result on the main thread: on success it refills alTutorial and installs a new
 * AdapterTutorial. On an HTTP 401 it calls refreshToken. The activity registers itself as the
 * TokenCallBack, and getRefreshedToken stores the given token and reloads the list. Search text is
 * passed to the adapter's filter once the adapter exists.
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

import com.app.gdca.adapter.AdapterTutorial
import com.app.gdca.model.Tutorial
import com.app.gdca.network.APIClient
import com.app.gdca.network.ApiInterface
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList
import java.util.Locale

import kotlinx.android.synthetic.main.activity_tutorial.*

import retrofit2.HttpException

class ActivityTutorial : ActivityBase(), TokenCallBack {

    /**
     * Backing list, cleared and refilled on each successful load; the same instance is handed to
     * every new adapter.
     */
    private lateinit var alTutorial: ArrayList<Tutorial>

    private lateinit var adpTutorial: AdapterTutorial
    // The tutorial list request in flight, disposed when the screen is destroyed.
    private var disposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tutorial)

        // Registers this activity to receive getRefreshedToken before the first request runs,
        // since that request may already get a 401.
        setTokenCallBack(this)

        // initData must run before any load, because the success handler clears and fills
        // alTutorial.
        initData()
        initUi()

        // Posting defers the spinner and the first load until the layout is attached, so the
        // refresh indicator is visible during that load.
        swipeRefresh.post {
            swipeRefresh.isRefreshing = true
            getTutorialList()
        }

    }

    override fun onDestroy() {
        // Disposing before super.onDestroy stops a late response from updating views of a finished
        // screen.
        disposable?.dispose()
        super.onDestroy()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Slide animation for leaving, applied after the back press has been handled.
        overridePendingTransition(R.anim.slide_in_from_left_to_right, R.anim.slide_out_from_left_to_right)
        this@ActivityTutorial.finish()
    }

    override fun getRefreshedToken(result: String) {
        // If libFile is null the new token is not stored, and the reload still runs.
        libFile?.setToken(result)
        getTutorialList()
    }

    override fun initData() {
        super.initData()
        alTutorial = ArrayList()
    }

    private fun initUi() {

        toolbar.navigationIcon = ContextCompat.getDrawable(applicationContext, R.mipmap.icon_header_back)

        setSupportActionBar(toolbar)
        supportActionBar?.title = ""

        // Shows the back arrow; its taps arrive in onOptionsItemSelected as android.R.id.home.
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME or ActionBar.DISPLAY_HOME_AS_UP)

        tvTitle.typeface = appData?.fontRegular

        val mLayoutManager = LinearLayoutManager(this)
        rvTutorial.layoutManager = mLayoutManager
        // Divider orientation follows the layout manager, which is vertical by default.
        rvTutorial.addItemDecoration(DividerItemDecoration(rvTutorial.context, mLayoutManager.orientation))

        // Pull-to-refresh repeats the same request; the new subscription replaces the stored
        // disposable.
        swipeRefresh.setOnRefreshListener {
            getTutorialList()
        }

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {

        menuInflater.inflate(R.menu.menu_search, menu)

        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        // If menu is null or has no search item, this non-null cast throws.
        val searchView: SearchView = menu?.findItem(R.id.action_search)?.actionView as SearchView
        // Lets the expanded search field use the full toolbar width.
        searchView.maxWidth = Integer.MAX_VALUE

        searchView.findViewById<SearchView.SearchAutoComplete>(R.id.search_src_text).setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.colorPrimary))

        searchView.findViewById<SearchView.SearchAutoComplete>(R.id.search_src_text).setHintTextColor(Color.parseColor("#FFFFFF"))
        searchView.findViewById<SearchView.SearchAutoComplete>(R.id.search_src_text).setTextColor(Color.parseColor("#FFFFFF"))

        searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

            override fun onQueryTextChange(newText: String): Boolean {
                // Lowercased with the device locale before filtering, e.g. "Intro" becomes
                // "intro".
                val text = newText.toLowerCase(Locale.getDefault())

                // The adapter only exists once the list has been loaded
                if (::adpTutorial.isInitialized) {
                    adpTutorial.filter(text)
                }

                return true
            }

            // Submitting adds nothing, since filtering already happens on every text change.
            override fun onQueryTextSubmit(query: String): Boolean {
                return true
            }
        })

        return super.onCreateOptionsMenu(menu)
    }


    override fun onOptionsItemSelected(menuItem: MenuItem?): Boolean {
        when (menuItem?.itemId) {
            android.R.id.home -> {
                // The toolbar arrow reuses the back behaviour, including its animation.
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(menuItem)
    }

    fun getTutorialList() {

        val apiService = APIClient.getClient().create(ApiInterface::class.java)
        // subscribeOn runs the call on the IO scheduler; observeOn delivers both handlers on the
        // main thread so they can touch views. A null libFile gives the header "Bearer null".
        disposable = apiService.getTutorials("Bearer ${libFile?.token}").observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ result ->
                    swipeRefresh.isRefreshing = false

                    Log.v(AppConstants.DEBUG_TAG, "TUTORIAL LIST RESPONSE : " + result.toString())

                    // Success is decided by status_code in the response body, separately from the
                    // HTTP status; other codes show the body's message.
                    if (result["status_code"].asInt == 200) {

                        alTutorial.clear()
                        // The TypeToken keeps the generic element type, so Gson builds Tutorial
                        // objects from the productDetails array.
                        alTutorial.addAll(Gson().fromJson(result["productDetails"].asJsonArray.toString(), object : TypeToken<ArrayList<Tutorial>>() {}.type))

                        // A new adapter is made on every load; the first assignment is what turns
                        // on search filtering.
                        adpTutorial = AdapterTutorial(applicationContext, this@ActivityTutorial, alTutorial)
                        rvTutorial.adapter = adpTutorial
                        runLayoutAnimation(rvTutorial)

                    } else {
                        this@ActivityTutorial.showOkAlertMessage(getString(R.string.txt_failed), result["message"].asString, false)
                    }

                }, { error ->

                    // An expired token is refreshed; the list is reloaded in getRefreshedToken
                    if (error is HttpException && error.code() == 401){
                        // The spinner stays on while the token is refreshed.
                        swipeRefresh.isRefreshing = true
                        refreshToken()
                    }
                    else{
                        swipeRefresh.isRefreshing = false
                        this@ActivityTutorial.showOkAlertMessage(getString(R.string.txt_failed), getString(R.string.txt_something_wrong), false)
                    }

                    // Failures are logged in both branches.
                    error.printStackTrace()

                    Log.v(AppConstants.DEBUG_TAG, "TUTORIAL LIST RESPONSE FAILED : " + error.localizedMessage)
                })

    }
}
