/*
 * Shows a paged list of members fetched from the server, plus a second list of search results that
 * takes its place while a query is active. onCreate sets up both lists and their adapters, then
 * loads the first directory page; pulling either list reloads its page at offset 0, and submitting
 * a query shows the search list and loads matches. Both loaders follow one rule: a page at offset
 * 0 replaces the backing list, and any other offset appends to it. On a 401 the loader leaves its
 * list's refresh spinner on and asks for a new token, and getRefreshedToken then repeats each load
 * whose spinner is still on.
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

import com.app.gdca.adapter.AdapterDirectory
import com.app.gdca.adapter.AdapterDirectorySearch
import com.app.gdca.model.UserData
import com.app.gdca.network.APIClient
import com.app.gdca.network.ApiInterface
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_directory.*

import retrofit2.HttpException

/**
 * Registers itself as the TokenCallBack in onCreate, so the base class's refreshToken reports the
 * new token back through getRefreshedToken.
 */
class ActivityDirectory : ActivityBase(), TokenCallBack {
    private lateinit var adpDirectory: AdapterDirectory
    private lateinit var adpDirectorySearch: AdapterDirectorySearch
    /**
     * Backing rows for adpDirectory, filled only by getDirectoryList: cleared by a page at offset
     * 0 and appended to by later pages.
     */
    private lateinit var alUsersList: ArrayList<UserData>
    /**
     * Backing rows for adpDirectorySearch, kept by getSearchMembers under the same clear-or-append
     * rule.
     */
    private lateinit var alSearchUsersList: ArrayList<UserData>
    /**
     * Start of the next directory page; a pull resets it to 0, and getRefreshedToken reuses it to
     * repeat the request.
     */
    var offset: Int = 0
    /**
     * Start of the search page; set back to 0 when the query is cleared or the search list is
     * pulled.
     */
    var offsetSearch: Int = 0
    /**
     * Page size sent with each request, so offset 0 asks for rows 0 to 49.
     */
    var limit: Int = 50
    var limitSearch: Int = 50
    /**
     * Last submitted query, kept so a search pull and a token retry repeat the same search; set to
     * "" when the query is cleared.
     */
    var searchKey: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_directory)
        // Registered before any request is made, so a 401 on the first load already reaches
        // getRefreshedToken.
        setTokenCallBack(this)
        // Has to run before initUi, which hands both lists to their adapters; reading a lateinit
        // list first would throw.
        initData()
        initUi()
        // Turning the spinner on before the first load also marks the directory as the request
        // getRefreshedToken repeats if this load gets a 401.
        swipeRefresh.post(Runnable {
            swipeRefresh.isRefreshing = true
            getDirectoryList(offset, limit)
        })
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The slide-out animation is applied after super has started closing the screen.
        overridePendingTransition(R.anim.slide_in_from_left_to_right, R.anim.slide_out_from_left_to_right)
        finish()
    }

    /**
     * Repeats the request that failed with 401: the list whose spinner its 401 left on (the
     * directory, the search, or both) is loaded again with its own offset and limit.
     */
    override fun getRefreshedToken(result: String) {
        // The new token is stored before either retry, because both loaders read the token when
        // they build the Authorization header.
        getLibFile()?.setToken(result)
        // Example: a 401 on the directory leaves swipeRefresh on, so only the directory reloads
        // unless the search also left its spinner on.
        if (swipeRefresh.isRefreshing) getDirectoryList(offset, limit)
        if (swipeRefreshSearch.isRefreshing) getSearchMembers(offsetSearch, limitSearch, searchKey)
    }

    /*******************************************************************
     * initData : Method is used to initialize local data
     ********************************************************************/
    override fun initData() {
        super.initData()
        alUsersList = ArrayList()
        alSearchUsersList = ArrayList()

    }

    /*******************************************************************
     * initUi :Method is used to add initialize controller to layout
     ********************************************************************/
    private fun initUi() {

        toolbar.navigationIcon = ContextCompat.getDrawable(applicationContext, R.mipmap.icon_header_back)
        setSupportActionBar(toolbar)

        supportActionBar?.title = ""
        // DISPLAY_HOME_AS_UP makes the back icon send android.R.id.home, which
        // onOptionsItemSelected turns into onBackPressed.
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME or ActionBar.DISPLAY_HOME_AS_UP)
        tvTitle.typeface = appData?.fontRegular

        //Recycler View
        val layoutManager = LinearLayoutManager(this)
        rvDirectory.layoutManager = layoutManager
        rvDirectory.addItemDecoration(DividerItemDecoration(rvDirectory.context, layoutManager.orientation))

        adpDirectory = AdapterDirectory(applicationContext, this, alUsersList)
        rvDirectory.adapter = adpDirectory

        //Recycler View
        val searchLayoutManager = LinearLayoutManager(this)
        rvDirectorySearch.layoutManager = searchLayoutManager
        // Both layout managers are vertical LinearLayoutManagers, so the directory's context and
        // orientation give the search list the same dividers.
        rvDirectorySearch.addItemDecoration(DividerItemDecoration(rvDirectory.context, layoutManager.orientation))

        adpDirectorySearch = AdapterDirectorySearch(applicationContext, this, alSearchUsersList)
        rvDirectorySearch.adapter = adpDirectorySearch

        //Swipe to refresh
        swipeRefresh.setOnRefreshListener {
            // A pull reloads the first page, though the adapter moved offset on to load later ones.
            offset = 0
            getDirectoryList(offset, limit)
        }

        // A pull on the search list restarts the current query from its first page.
        swipeRefreshSearch.setOnRefreshListener {
            offsetSearch = 0
            getSearchMembers(offsetSearch, limitSearch, searchKey)
        }
    }

    // Search bar creation with in the action bar
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_search, menu)
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val searchView = menu?.findItem(R.id.action_search)?.actionView as SearchView
        // Without this the expanded search view stays narrower than the action bar.
        searchView.maxWidth = Int.MAX_VALUE
        val txtSearch = searchView.findViewById<View>(android.support.v7.appcompat.R.id.search_src_text) as SearchView.SearchAutoComplete
        txtSearch.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.colorPrimary)) /* Color of search tab */
        txtSearch.setHintTextColor(Color.parseColor("#FFFFFF"))
        txtSearch.setTextColor(Color.parseColor("#FFFFFF"))
        // Calling the searchable activity to know what class is going to get called
        searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Clearing the query switches back to the full list
            override fun onQueryTextChange(newText: String): Boolean {
                // Only an empty query has an effect here; typing does not search, a search runs
                // only on submit. Going back shows alUsersList as it was loaded, without a new
                // request.
                if (newText == "") {
                    searchKey = ""
                    swipeRefreshSearch.visibility = View.GONE
                    swipeRefresh.visibility = View.VISIBLE
                    offsetSearch = 0
                }

                return true
            }

            // When submitting a query
            override fun onQueryTextSubmit(query: String): Boolean {
                // A submitted query loads from offsetSearch as it stands; since that is reset only
                // on clear or pull, a page at 0 replaces the previous results.
                if (query != "") {
                    swipeRefreshSearch.visibility = View.VISIBLE
                    swipeRefresh.visibility = View.GONE
                    searchKey = query
                    getSearchMembers(offsetSearch, limitSearch, searchKey)
                } else {
                    searchKey = ""
                    swipeRefreshSearch.visibility = View.GONE
                    swipeRefresh.visibility = View.VISIBLE
                    offsetSearch = 0
                }
                return true
            }
        })
        return super.onCreateOptionsMenu(menu)
    }

    /*******************************************************************
     * onOptionsItemSelected: Method is used to enable to action bar item seletion.
     ********************************************************************/
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null) {
            when (item.itemId) {
                // The up arrow goes through onBackPressed so it uses the same slide animation as
                // the hardware back key.
                android.R.id.home -> {
                    onBackPressed()
                    return true
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**********************************************************************
     * getDirectoryList : Load a page of members from the server
     **********************************************************************/
    fun getDirectoryList(offset: Int, limit: Int) {

        // A service is created for each call, and the header takes the token current at call time,
        // so a retry after a refresh sends the new one.
        val apiInterface = APIClient.getClient().create(ApiInterface::class.java)
        apiInterface.getMembersList("Bearer " + getLibFile()?.token, offset, limit)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ result ->
                    swipeRefresh.isRefreshing = false
                    Log.v("IDM", "DIRECTORY LIST RESPONSE : " + result.toString())
                    // The body's own status_code is checked separately; with RxJava's Retrofit
                    // adapter an HTTP error status goes to the error handler as an HttpException
                    // instead.
                    if (result.get("status_code").asInt == 200) {

                        // Example: offset 0 clears the list and adds 50 rows; offset 50 then
                        // appends the next 50, giving 100.
                        if (offset == 0) {
                            alUsersList.clear()
                        }
                        // The TypeToken keeps the ArrayList<UserData> element type, so Gson builds
                        // UserData rows rather than generic maps.
                        alUsersList.addAll(Gson().fromJson(result.get("memberLists").asJsonArray.toString(), object : TypeToken<ArrayList<UserData>>() {}.type))
                        Log.v("IDM", "DIRECTORY LIST SIZE : " + alUsersList.size)
                        // The first page is shown through runLayoutAnimation, while later pages
                        // only notify the adapter.
                        if (offset == 0) {
                            runLayoutAnimation(rvDirectory)
                        } else {
                            adpDirectory.notifyDataSetChanged()
                        }
                    } else {
                        // A failure message is shown only for the first page; a later page that
                        // fails leaves the loaded rows as they were.
                        if (offset == 0) {
                            showOkAlertMessage(getString(R.string.txt_failed), result.get("message").asString, false)
                        }
                    }
                }, { e ->
                    val httpException = e as? HttpException
                    // Errors without an HTTP status, such as network failures, cast to null and
                    // fall to the alert branch.
                    if (httpException?.code() == 401) {
                        // The spinner stays on as the marker getRefreshedToken checks to repeat
                        // this load.
                        swipeRefresh.isRefreshing = true
                        refreshToken()
                    } else {
                        swipeRefresh.isRefreshing = false
                        showOkAlertMessage(getString(R.string.txt_failed),getString(R.string.txt_something_wrong) , false)
                    }
                    e.printStackTrace()
                    Log.v("IDM", "DIRECTORY LIST RESPONSE FAILED : " + httpException?.localizedMessage)
                })
    }

    /**********************************************************************
     * getSearchMembers : Load a page of members matching the search key
     **********************************************************************/
    fun getSearchMembers(offset: Int, limit: Int, searchKey: String) {

        // Unlike getDirectoryList, this loader turns its own spinner on, so both a submit and a
        // pull mark it for a retry after a 401.
        swipeRefreshSearch.isRefreshing = true
        val apiInterface = APIClient.getClient().create(ApiInterface::class.java)
        apiInterface.getSearchMembersList("Bearer " + getLibFile()?.token, offset, limit, searchKey)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ result ->
                    swipeRefreshSearch.isRefreshing = false
                    Log.v("IDM", "SEARCH DIRECTORY LIST RESPONSE : " + result.toString())
                    // The result is handled as in getDirectoryList, but it goes into the search
                    // list and its adapter.
                    if (result.get("status_code").asInt == 200) {
                        if (offset == 0) {
                            alSearchUsersList.clear()
                        }

                        alSearchUsersList.addAll(Gson().fromJson(result.get("memberLists").asJsonArray.toString(), object : TypeToken<ArrayList<UserData>>() {}.type))
                        Log.v("IDM", "SEARCH DIRECTORY LIST SIZE " + alSearchUsersList.size)

                        if (offset == 0) {
                            runLayoutAnimation(rvDirectorySearch)
                        } else {
                            adpDirectorySearch.notifyDataSetChanged()
                        }

                    } else {
                        // As with the directory, only a failed first page shows the server's
                        // message.
                        if (offset == 0)
                            showOkAlertMessage(getString(R.string.txt_failed), result.get("message").asString, false)
                    }
                }, { e ->
                    val httpException = e as? HttpException
                    // Same 401 handling as the directory list: the spinner left on makes
                    // getRefreshedToken repeat the search.
                    if (httpException?.code() == 401) {
                        swipeRefreshSearch.isRefreshing = true
                        refreshToken()
                    } else {
                        swipeRefreshSearch.isRefreshing = false
                        showOkAlertMessage(getString(R.string.txt_failed), getString(R.string.txt_something_wrong), false)
                    }
                    e.printStackTrace()
                    Log.v("IDM", "SEARCH DIRECTORY LIST RESPONSE FAILED : " + httpException?.localizedMessage)
                })
    }


}
