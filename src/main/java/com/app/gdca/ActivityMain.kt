/*
 * Runs the home screen: a navigation drawer plus four post lists (the full feed, favourites, the
 * user's own posts and filter results), of which handlePostTypeVisibility shows one according to
 * loadedType. Each list is an ArrayList owned here and handed by reference to its adapter, so the
 * network callbacks clear or append in place and then animate or notify. On creation the feed load
 * starts a chain: any feed response triggers the favourites load, and any favourites response
 * triggers the my-posts load. Every request carries the stored bearer token, runs on the io
 * scheduler and delivers on the main thread, and setattributes turns each post's raw attributes
 * into grouped display rows. Edited posts and new filter criteria come back from other screens
 * through onActivityResult.
 */
package com.app.gdca

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.app.gdca.adapter.AdapterFavouritePost
import com.app.gdca.adapter.AdapterFilter
import com.app.gdca.adapter.AdapterMyPosts
import com.app.gdca.adapter.AdapterPosting
import com.app.gdca.model.Attributes
import com.app.gdca.model.Category
import com.app.gdca.model.ChatUser
import com.app.gdca.model.PostData
import com.app.gdca.model.Product
import com.app.gdca.model.UserData
import com.app.gdca.network.APIClient
import com.app.gdca.network.ApiInterface
import com.app.gdca.util.Utils
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_main.*

import nl.psdcompany.duonavigationdrawer.widgets.DuoDrawerToggle

import retrofit2.HttpException

/**
 * Implements TokenCallBack so a refreshed token can be handed back here; the views used
 * throughout, such as toolbar, drawer and the lists, come from the activity_main synthetic imports
 * and only exist after setContentView in onCreate.
 */
class ActivityMain : ActivityBase(), TokenCallBack {
    /**
     * Stores the new token and reruns the feed load at the current offset; because the feed
     * callback chains onward, favourites and my posts are reloaded as well.
     */
    override fun getRefreshedToken(result: String) {
        libFile?.setToken(result)
        getAllPosts(offset, limit)
    }

    /**
     * Adapters are created in initUi, each over one of the four lists below; they are lateinit, so
     * a callback that touches one before initUi has run throws.
     */
    private lateinit var adpFilter: AdapterFilter
    private lateinit var adpMyPosts: AdapterMyPosts
    private lateinit var adpFavPost: AdapterFavouritePost
    private lateinit var adpPosting: AdapterPosting
    /**
     * The four post lists are created once in initData and never reassigned, because each adapter
     * keeps the reference it was given; loaders clear and refill them in place.
     */
    private lateinit var alPostData: ArrayList<PostData>
    private lateinit var alFavPostData: ArrayList<PostData>
    private lateinit var alMyPostData: ArrayList<PostData>
    private lateinit var alFilterData: ArrayList<PostData>
    /**
     * Signed-in user, read in initData and again in every onResume so the drawer header follows
     * profile edits; it drives the role checks in initUi and onPrepareOptionsMenu and the
     * approved-product ids used when filtering.
     */
    private lateinit var user: UserData

    /**
     * Page size and start index for the feed. An offset of 0 means a first page: the list is
     * cleared before filling and the layout animation runs; any other offset appends and only
     * notifies the adapter.
     */
    var limit: Int = 100
    var offset: Int = 0

    /**
     * Separate paging pairs for favourites, my posts and filter results, used the same way as
     * limit and offset above.
     */
    var limitFav: Int = 100
    var offsetFav: Int = 0
    var limitMyPost: Int = 100
    var offsetMyPost: Int = 0
    var limitFilter: Int = 100
    var offsetFilter: Int = 0

    /**
     * Set by the first back press that finds an empty fragment back stack; once true, the next
     * such press leaves the activity.
     */
    private var isExit: Boolean = false
    /**
     * Which list is on screen: ALL_POST, FAV_POST, MY_POST or FILTER_POST.
     * handlePostTypeVisibility and onActivityResult both branch on this string, so a new value
     * needs a branch in each.
     */
    private var loadedType: String = "ALL_POST"
    /**
     * Index, within the list currently shown, of the post opened for detail; it must be set before
     * the detail screen is launched, since onActivityResult writes the returned post back at this
     * index.
     */
    var selectedPosition: Int = 0
    /**
     * Request codes matched in onActivityResult.
     */
    val LOAD_PRODUCT_DETAIL: Int = 11
    val LOAD_FILTER_DATA: Int = 12
    /**
     * Product ids whose approval status is Approved, gathered from the user in
     * getFilteredPostsNew; only filter products whose id is in here go into a search.
     */
    private val alApprovedProducts: ArrayList<Int> = ArrayList()

    /**
     * Order matters here: the layout must be set before any synthetic view is touched, initData
     * must build the lists and load the user before initUi hands them to adapters, and the toggle
     * is synced once it is attached to the drawer.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setTokenCallBack(this)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        val toggle = DuoDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawer.setDrawerListener(toggle)
        toggle.syncState()
        initData()
        initUi()
        // Posted so it runs once the view is attached to its window; the feed callbacks turn the
        // spinner off again, except after a 401, where it stays on while the token is refreshed.
        swipeRefresh.post {
            swipeRefresh.isRefreshing = true
            getAllPosts(offset, limit)
        }
        // These two requests run alongside the feed chain; none of the three waits for the others.
        getChatUsers()
        getProductAttributes()
    }

    /**
     * Only RESULT_OK results are acted on; a cancelled detail or filter screen leaves every list
     * as it was.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == LOAD_PRODUCT_DETAIL) {
                // Replaces the post that was opened with the edited copy sent back, in the list
                // on screen (the one it was opened from).
                val alShown = when (loadedType) { "FAV_POST" -> alFavPostData; "MY_POST" -> alMyPostData; "FILTER_POST" -> alFilterData; else -> alPostData }
                // The cast requires the detail screen to return a PostData under SELECTED_POST.
                // Example: with FAV_POST shown and selectedPosition 2, the third favourite is
                // replaced by the returned copy.
                alShown[selectedPosition] = data?.getSerializableExtra("SELECTED_POST") as PostData
                // Every adapter is notified whichever list changed; reloading favourites with
                // isRefreshing true then updates the favourites view and, through its callback,
                // reloads my posts too.
                listOf(adpPosting, adpFavPost, adpMyPosts, adpFilter).forEach { it.notifyDataSetChanged() }
                getFavoritePosts(offsetFav, limitFav, true)
            }
            if (requestCode == LOAD_FILTER_DATA) {
                // Switching to FILTER_POST makes handlePostTypeVisibility start a fresh search
                // with the criteria held in appData's filter data.
                loadedType = "FILTER_POST"
                handlePostTypeVisibility()
            }
        }
    }

    /**
     * Fragments on the back stack are popped first; with none left, the first press only shows the
     * toast and a second press closes the activity.
     */
    override fun onBackPressed() {
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
        } else
            if (isExit) {
                super.onBackPressed()
            } else {
                isExit = true
                Toast.makeText(this, "Press back again to exit", Toast.LENGTH_SHORT).show()
            }

    }

    /**
     * Runs on every return to this screen: rechecks the unread social chat badge and rebuilds the
     * drawer header from the stored user. A current user must be stored, since the !! throws
     * otherwise.
     */
    override fun onResume() {
        super.onResume()
        getSocialChatUnreadCount()
        user = libFile?.getCurrentUser(applicationContext)!!
        Glide.with(applicationContext).asBitmap().load(AppConstants.URL_BASE_IMAGE + user.getProfilePicture()).apply(requestOptionsCircle!!).into(ivUserImg)
        tvName.text = user.getName()
        // Example: region R and country C show as "R, C".
        tvCity.text = user.getRegion() + ", " + user.getCountry()
    }

    /**
     * Builds the four empty lists and loads the user; onCreate calls it before initUi, which needs
     * both.
     */
    override fun initData() {
        super.initData()
        alPostData = ArrayList()
        alFavPostData = ArrayList()
        alMyPostData = ArrayList()
        alFilterData = ArrayList()
        user = libFile?.getCurrentUser(applicationContext)!!
    }

    /**
     * Binds each RecyclerView to its adapter, then decides drawer entry visibility by role and
     * payment mode, attaches every click and refresh listener, and finally acts on notification
     * extras and the new-post flag.
     */
    private fun initUi() {
        tvTitle.typeface = appData?.getFontRegular()
        rvPosting.layoutManager = LinearLayoutManager(this@ActivityMain)
        adpPosting = AdapterPosting(applicationContext, this, alPostData)
        rvPosting.adapter = adpPosting
        rvFavPosting.layoutManager = LinearLayoutManager(this@ActivityMain)
        adpFavPost = AdapterFavouritePost(applicationContext, this, alFavPostData)
        rvFavPosting.adapter = adpFavPost
        rvMyPosting.layoutManager = LinearLayoutManager(this@ActivityMain)
        adpMyPosts = AdapterMyPosts(applicationContext, this, alMyPostData)
        rvMyPosting.adapter = adpMyPosts
        rvFilter.layoutManager = LinearLayoutManager(this@ActivityMain)
        adpFilter = AdapterFilter(applicationContext, this, alFilterData)
        rvFilter.adapter = adpFilter
        tvNoData.typeface = appData?.getFontRegular()
        tvName.typeface = appData?.getFontMedium()
        tvCity.typeface = appData?.getFontLight()
        tvPosting.typeface = appData?.getFontMedium()
        // Each drawer icon is tinted white with SRC_IN, which keeps the icon's shape and replaces
        // its colour.
        ivPosting.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        tvMessage.typeface = appData?.getFontMedium()
        ivMessage.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        tvSocialChat.typeface = appData?.getFontMedium()
        ivSocialChat.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        tvApproval.typeface = appData?.getFontMedium()
        ivApproval.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        tvGrayList.typeface = appData?.getFontMedium()
        ivGrayList.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        tvProfile.typeface = appData?.getFontMedium()
        ivProfile.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        tvDirectory.typeface = appData?.getFontMedium()
        ivDirectory.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        tvTutorial.typeface = appData?.getFontMedium()
        ivTutorial.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        tvSubscription.typeface = appData?.getFontMedium()
        ivSubscription.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        tvSettings.typeface = appData?.getFontMedium()
        ivSettings.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        tvContactUs.typeface = appData?.getFontMedium()
        ivContactUs.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        var isManager: Boolean = false
        /*--/CODE TO CHECK IN USER IS APPROVAL MANAGER OR NOT/--*/
        for (i in 0 until user.getAlProductInfo().size) {
            if (user.getAlProductInfo()[i].productRole.equals("executive", true)) {
                isManager = true
                break
            } else if (user.getAlProductInfo()[i].productRole.equals("chairperson", true)) {
                isManager = true
                break
            }
        }
        if (isManager) {
            llApproval.visibility = View.VISIBLE
        }
        /*--/CODE TO CHECK IN USER IS APPROVAL MANAGER OR NOT/--*/

        /*--/CHECK IF PAYMENT MODE IS 'ON' THEN SHOW SUBSCRIPTION/--*/
        val userWrapper = libFile?.getCurrentUserWrapper(applicationContext)!!
        // Subscription is shown only when the wrapper's payment mode equals ON ignoring case; a
        // null mode leaves it untouched.
        if (userWrapper.getPaymentMode() != null)
            if (userWrapper.getPaymentMode().equals("ON", true)) {
                llSubscription.visibility = View.VISIBLE
            }
        /*--/CHECK IF PAYMENT MODE IS 'ON' THEN SHOW SUBSCRIPTION/--*/

        llGrayList.visibility = View.GONE
        // The role rules run after the payment-mode check, so they override it: a Guest loses
        // messages, gray list, settings, subscription and the add-post button, while a Team user
        // loses only subscription. Gray list, directory and tutorial are hidden for every user
        // regardless of role.
        if (user.getSystemRole().equals("Guest", true)) {
            llMessage.visibility = View.GONE
            llGrayList.visibility = View.GONE
            llSettings.visibility = View.GONE
            llSubscription.visibility = View.GONE
            fabAddPost.visibility = View.GONE
        } else if (user.getSystemRole().equals("Team", true)) {
            llSubscription.visibility = View.GONE
        }
        llDirectory.visibility = View.GONE
        llTutorial.visibility = View.GONE
        // Every drawer entry funnels into loadDrawerItems with its AppConstants code; the profile
        // picture further down shares LOAD_PROFILE with the profile entry.
        llPosting.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                loadDrawerItems(AppConstants.LOAD_POSTING)
            }
        })
        llMessage.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                loadDrawerItems(AppConstants.LOAD_MESSAGE)
            }
        })
        llSocialChat.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                loadDrawerItems(AppConstants.LOAD_SOCIAL_CHAT)
            }
        })
        llApproval.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                loadDrawerItems(AppConstants.LOAD_APPROVAL)
            }
        })
        llGrayList.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                loadDrawerItems(AppConstants.LOAD_GRAY_LIST)
            }
        })
        llProfile.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                loadDrawerItems(AppConstants.LOAD_PROFILE)
            }
        })
        llDirectory.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                loadDrawerItems(AppConstants.LOAD_DIRECTORY)
            }
        })
        llTutorial.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                loadDrawerItems(AppConstants.LOAD_TUTORIAL_VIDEO)
            }
        })
        llSubscription.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                loadDrawerItems(AppConstants.LOAD_SUBSCRIPTION)
            }
        })
        llSettings.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                loadDrawerItems(AppConstants.LOAD_SETTINGS)
            }
        })
        llContactUs.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                loadDrawerItems(AppConstants.LOAD_CONTACT_US)
            }
        })
        ivUserImg.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                loadDrawerItems(AppConstants.LOAD_PROFILE)
            }
        })
        fabAddPost.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Opens the add-post screen with appData's product attribute list and an empty
                // PostData; that list is the one getProductAttributes clears and refills when its
                // response arrives.
                goToAddPostScreen(appData?.getAlProdAttribute()!!, false, PostData())
            }
        })
        /*--/LOAD RESPECTIVE SCREENS ACCORDING TO SELECTED FROM NOTIFICATION/--*/
        if (intent != null) {
            // Extras from a tapped notification: an approval flag opens the approval screen at
            // once, and a chat flag forwards MESSAGE_DATA to ActivityMessage; both are checked, so
            // both can act.
            if (intent.getBooleanExtra("IS_APPROVAL_NOTIFICATION", false)) {
                loadDrawerItems(AppConstants.LOAD_APPROVAL)
            }
            if (intent.getBooleanExtra("IS_CHAT_NOTIFICATION", false)) {
                val threadData = intent.getSerializableExtra("MESSAGE_DATA")
                val intent: Intent = Intent(this@ActivityMain, ActivityMessage::class.java)
                intent.putExtra("MESSAGE_DATA", threadData)
                startActivity(intent)
            }
        }
        /*--/LOAD RESPECTIVE SCREENS ACCORDING TO SELECTED FROM NOTIFICATION/--*/
        swipeRefresh.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            // Each pull-to-refresh reloads only its own list from its stored offset; the feed one
            // also reruns the favourites and my-posts chain through the getAllPosts callback.
            override fun onRefresh() {
                getAllPosts(offset, limit)
            }
        })
        swipeRefreshFav.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                getFavoritePosts(offsetFav, limitFav, true)
            }
        })
        swipeRefreshMyPost.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                getMyPosts(offsetMyPost, limitMyPost, true)
            }
        })
        // Repeats the search with whatever criteria the filter data holds now.
        swipeRefreshFilter.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                getFilteredPostsNew(offsetFilter, limitFilter, false)
            }
        })
        // The toolbar icon is only visible on the favourites, my-posts and filter views, and
        // tapping it returns to the full feed.
        ivToolbarIcon.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                loadedType = "ALL_POST"
                handlePostTypeVisibility()
            }
        })
        // The new-post flag is cleared before the dialog is shown, so the success dialog appears
        // once per added post.
        if (appData?.isNewPostAdded()!!) {
            appData?.setNewPostAdded(false)
            showAddPostSuccessDialog()
        }
    }

    /**
     * Reuses the approval dialog layout as a one-button confirmation: green check image, the app
     * name and the post-added text, with btnCancel relabelled as done and btnYes hidden. Touching
     * outside does not close it, so dismissal is left to the listener set on the done button.
     */
    private fun showAddPostSuccessDialog() {
        val dialog = Dialog(this@ActivityMain, R.style.ApprovalDialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setContentView(R.layout.item_dialog_approval)
        val ivTopImg = dialog.findViewById<ImageView>(R.id.ivTopImg)
        ivTopImg.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.icon_verified_green))
        val tvTitleMsg = dialog.findViewById<TextView>(R.id.tvTitleMsg)
        tvTitleMsg.typeface = appData?.getFontRegular()
        tvTitleMsg.text = getString(R.string.app_name)
        val tvTitleSubMsg = dialog.findViewById<TextView>(R.id.tvTitleSubMsg)
        tvTitleSubMsg.typeface = appData?.getFontRegular()
        tvTitleSubMsg.text = getString(R.string.txt_post_added)
        val btnCancel = dialog.findViewById<Button>(R.id.btnCancel)
        btnCancel.typeface = appData?.getFontRegular()
        btnCancel.background = ContextCompat.getDrawable(applicationContext, R.drawable.bg_selector_green_rounded_5)
        btnCancel.text = getString(R.string.txt_done)
        btnCancel.setOnClickListener(ShowAddPostSuccessDismissListener(dialog))
        val btnYes = dialog.findViewById<Button>(R.id.btnYes)
        btnYes.typeface = appData?.getFontRegular()
        btnYes.visibility = View.GONE
        dialog.show()
    }

    /**
     * Public so other callers can show it; uses the same layout as a sign-up prompt in which only
     * btnYes, labelled OK, is visible. btnCancel is given text and a listener but stays hidden.
     */
    fun showRequiredSignupDialog() {
        val dialog = Dialog(this@ActivityMain, R.style.ApprovalDialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setContentView(R.layout.item_dialog_approval)
        val ivTopImg = dialog.findViewById<ImageView>(R.id.ivTopImg)
        ivTopImg.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.icon_dialog_exclamation))
        val tvTitleMsg = dialog.findViewById<TextView>(R.id.tvTitleMsg)
        tvTitleMsg.typeface = appData?.getFontRegular()
        tvTitleMsg.text = getString(R.string.app_name)
        val tvTitleSubMsg = dialog.findViewById<TextView>(R.id.tvTitleSubMsg)
        tvTitleSubMsg.typeface = appData?.getFontRegular()
        tvTitleSubMsg.text = getString(R.string.txt_signup_see_detail)
        val btnCancel = dialog.findViewById<Button>(R.id.btnCancel)
        btnCancel.typeface = appData?.getFontRegular()
        btnCancel.visibility = View.GONE
        btnCancel.text = getString(R.string.txt_remind_later)
        btnCancel.setOnClickListener(ShowRequiredSignupCloseListener(dialog))
        val btnYes = dialog.findViewById<Button>(R.id.btnYes)
        btnYes.typeface = appData?.getFontRegular()
        btnYes.text = getString(R.string.txt_ok)
        btnYes.background = ContextCompat.getDrawable(applicationContext, R.drawable.bg_selector_purple_gradient)
        btnYes.setOnClickListener(ShowRequiredSignupDismissListener(dialog))
        dialog.show()
    }

    /**
     * Shows the list for loadedType and hides the other three. For the feed, favourites and my
     * posts it only redisplays data already loaded, with the matching no-data text when that list
     * is empty; the filter view instead always starts a new search. Any other loadedType changes
     * nothing.
     */
    private fun handlePostTypeVisibility() {
        when (loadedType) {
            "ALL_POST" -> {
                ivToolbarIcon.visibility = View.GONE
                swipeRefresh.visibility = View.VISIBLE
                swipeRefreshFav.visibility = View.GONE
                swipeRefreshMyPost.visibility = View.GONE
                swipeRefreshFilter.visibility = View.GONE
                if (alPostData.size == 0) {
                    llNoData.visibility = View.VISIBLE
                    tvNoData.text = getString(R.string.txt_no_data_posting)
                } else {
                    llNoData.visibility = View.GONE
                    // Offset 0 replays the entry animation over the whole list; later pages only
                    // notify the adapter.
                    if (offset == 0) {
                        runLayoutAnimation(rvPosting)
                    } else {
                        adpPosting.notifyDataSetChanged()
                    }
                }
            }
            "FAV_POST" -> {
                // The toolbar icon image changes per view, so the same tap target reads as closing
                // favourites, my posts or the filter.
                ivToolbarIcon.visibility = View.VISIBLE
                ivToolbarIcon.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.icon_cancel_favourite))
                swipeRefresh.visibility = View.GONE
                swipeRefreshFav.visibility = View.VISIBLE
                swipeRefreshMyPost.visibility = View.GONE
                swipeRefreshFilter.visibility = View.GONE
                if (alFavPostData.size == 0) {
                    llNoData.visibility = View.VISIBLE
                    tvNoData.text = getString(R.string.txt_no_data_fav)
                } else {
                    llNoData.visibility = View.GONE
                    if (offsetFav == 0) {
                        runLayoutAnimation(rvFavPosting)
                    } else {
                        adpFavPost.notifyDataSetChanged()
                    }
                }
            }
            "MY_POST" -> {
                ivToolbarIcon.visibility = View.VISIBLE
                ivToolbarIcon.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.icon_cancel_my_post))
                swipeRefresh.visibility = View.GONE
                swipeRefreshFav.visibility = View.GONE
                swipeRefreshMyPost.visibility = View.VISIBLE
                swipeRefreshFilter.visibility = View.GONE
                if (alMyPostData.size == 0) {
                    llNoData.visibility = View.VISIBLE
                    tvNoData.text = getString(R.string.txt_no_data_my_post)
                } else {
                    llNoData.visibility = View.GONE
                    if (offsetMyPost == 0) {
                        runLayoutAnimation(rvMyPosting)
                    } else {
                        adpMyPosts.notifyDataSetChanged()
                    }
                }
            }
            "FILTER_POST" -> {
                ivToolbarIcon.visibility = View.VISIBLE
                ivToolbarIcon.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.icon_cancel_filter))
                swipeRefresh.visibility = View.GONE
                swipeRefreshFav.visibility = View.GONE
                swipeRefreshMyPost.visibility = View.GONE
                swipeRefreshFilter.visibility = View.VISIBLE
                getFilteredPostsNew(offsetFilter, limitFilter, false)
            }
        }
    }

    /**
     * Maps a drawer code to its screen; LOAD_POSTING and codes with no branch do nothing but close
     * the drawer.
     */
    private fun loadDrawerItems(position: Int) {
        when (position) {
            AppConstants.LOAD_POSTING -> {

            }
            AppConstants.LOAD_PROFILE -> {
                goToProfileScreen()
            }
            AppConstants.LOAD_APPROVAL -> {
                goToApprovalScreen()
            }
            AppConstants.LOAD_MESSAGE -> {
                goToMessageScreen()
            }
            AppConstants.LOAD_GRAY_LIST -> {
                goToGrayListScreen()
            }
            AppConstants.LOAD_SOCIAL_CHAT -> {
                // The unread badge is hidden as soon as social chat is opened;
                // getSocialChatUnreadCount is what turns it on.
                ivUnread.visibility = View.GONE
                goToSocialChatScreen()
            }
            AppConstants.LOAD_SUBSCRIPTION -> {
                goToSubscriptionScreen()
            }
            AppConstants.LOAD_SETTINGS -> {
                goToSettingsScreen()
            }
            AppConstants.LOAD_CONTACT_US -> {
                // The same txt_inquiry_idm string serves as the mail subject and as the format
                // pattern for the body, which is filled with the user's name.
                val body: String = String.format(getString(R.string.txt_inquiry_idm), user.getUserDetail().getName())
                Utils.loadEmail(this@ActivityMain, "info@support.example", getString(R.string.txt_inquiry_idm), body, null)
            }
            AppConstants.LOAD_DIRECTORY -> {
                goToDirectoryScreen()
            }
            AppConstants.LOAD_TUTORIAL_VIDEO -> {
                goToTutorialScreen()
            }
        }
        // The drawer closes after every choice, including the ones that open another screen.
        drawer.closeDrawer()
    }

    /**
     * Guests never see the my-posts action; returning true keeps the menu displayed.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        val myPostItem = menu?.findItem(R.id.action_my_post)
        if (user.getSystemRole().equals("Guest", true)) {
            if (myPostItem != null) {
                myPostItem.isVisible = false
            }
        }
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Filter opens the filter screen with appData's product attributes; favourites and my posts
     * only switch the visible list and show what the load chain already fetched.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null && item.itemId == R.id.action_filter) {
            goToFilterScreen(appData?.getAlProdAttribute()!!)
            return true
        }
        if (item != null && item.itemId == R.id.action_favourites) {
            loadedType = "FAV_POST"
            handlePostTypeVisibility()
            return true
        }
        if (item != null && item.itemId == R.id.action_my_post) {
            loadedType = "MY_POST"
            handlePostTypeVisibility()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Turns a post's raw attribute list into display rows stored with setAlAttributes: attributes
     * are ordered, consecutive ones of one category are merged into one row listing its values,
     * and rows for carat weight, stone count and price are appended when both bounds of a range
     * exist. Every loader reruns it over all posts in its list after each response.
     */
    private fun setattributes(data: PostData) {
        val list: ArrayList<Attributes> = ArrayList()
        if (data.getAlPostAttributes().size > 0) {
            data.getAlPostAttributes().let { postAttributes ->
                postAttributes.forEach {
                    // Builds a decimal key that puts sub-attributes right after their parent. With
                    // no parent the key is the sort order itself (5 becomes 5.0); with parent 3,
                    // sort order 7 gives the string 3.07 and so 3.07, and sort order 12 gives
                    // 3.12. The zero pad keeps 7 ahead of 12.
                    if (it.getAttributes().getParentSortOrder() == 0) {
                        it.getAttributes().setNewSortOrder(it.getAttributes().getSortOrder().toFloat())
                    } else {
                        if (it.getAttributes().getSortOrder() < 10) {
                            it.getAttributes().setNewSortOrder((it.getAttributes().getParentSortOrder().toString() + ".0" + it.getAttributes().getSortOrder()).toFloat())
                        } else {
                            it.getAttributes().setNewSortOrder((it.getAttributes().getParentSortOrder().toString() + "." + it.getAttributes().getSortOrder()).toFloat())
                        }
                    }
                    Log.v("IDM", "NEW SORT ORDER : " + it.getAttributes().getTitle() + " ==> " + it.getAttributes().getNewSortOrder())
                }
            }
            // Kotlin's sortedWith is stable, so after these three sorts the order is by
            // CategorySortOrderComparator's key first, then category title, then the new decimal
            // key; each later sort only reorders where the earlier keys differ.
            val alPostAttrWithNewSortOrder = data.getAlPostAttributes().sortedWith(NewSortOrderComparator())
            val alPostAttrWithCategoryName = alPostAttrWithNewSortOrder.sortedWith(compareBy {
                return@compareBy it.getAttributes().getCategory().getTitle()
            })
            val alPostAttrWithCategorySorOrder = alPostAttrWithCategoryName.sortedWith(CategorySortOrderComparator())
            var categoryTitle: String = ""
            var attributeCount: Int = 0
            // Consecutive attributes of one category are merged into the first attribute of that category
            for ((index, item) in alPostAttrWithCategorySorOrder.withIndex()) {
                // Worked example: sorted attributes A and B in one category then C in another give
                // two rows. A opens its row with the count at 0, B raises it to 1 and appends its
                // title to A's values, and the category change at C stores total 1 on A before C
                // opens a new row. Titles are compared ignoring case.
                if (categoryTitle.equals(item.getAttributes().getCategory().getTitle(), true)) {
                    attributeCount = attributeCount + 1
                    list[list.size - 1].getAlAttrVals().add(item.getAttributes().getTitle())
                    // When the merged attribute is the last of all, no later category change will
                    // store the count, so it is stored here.
                    if (index == data.getAlPostAttributes().size - 1) {
                        list[list.size - 1].setTotalCount(attributeCount)
                    }
                } else {
                    if (list.size != 0) {
                        list[list.size - 1].setTotalCount(attributeCount)
                    }
                    attributeCount = 0
                    categoryTitle = item.getAttributes().getCategory().getTitle()
                    list.add(item.getAttributes())
                    continue
                }
            }
            val sortedAttributes: List<Attributes> = list.sortedWith(compareBy {
                return@compareBy it.getCategory().getSortOrder()
            })
            Log.v("IDM", "CATEGORY DETAIL : SIZE : " + sortedAttributes.size)
            sortedAttributes.forEach {
                Log.v("IDM", "CATEGORY DETAIL : ATTRIBUTES : " + it.getAlAttrVals().size)
            }
        }
        // Range rows use a fresh Attributes whose category title names the range and whose own
        // title holds the bounds; a row is added only when both bounds are non-null. Example:
        // carat 0.5 and 1.2 give "0.5 - 1.2 ct".
        if (data.getCaratMin() != null && data.getCaratMax() != null) {
            val caratWtAttr = Attributes()
            caratWtAttr.getCategory().setTitle(getString(R.string.txt_carat_wt))
            caratWtAttr.setTitle(data.getCaratMin() + " - " + data.getCaratMax() + " ct")
            list.add(caratWtAttr)
        }
        if (data.getStoneMin() != null && data.getStoneMax() != null) {
            val noStoneAttr = Attributes()
            noStoneAttr.getCategory().setTitle(getString(R.string.txt_no_stones))
            noStoneAttr.setTitle(data.getStoneMin() + " - " + data.getStoneMax() + " pcs")
            list.add(noStoneAttr)
        }
        if (data.getMinPrice() != null && data.getMaxPrice() != null) {
            val priceAttr = Attributes()
            priceAttr.getCategory().setTitle(getString(R.string.txt_price))
            // Example: prices 100 and 250 give "$100 - $250".
            priceAttr.setTitle("$" + data.getMinPrice() + " - $" + data.getMaxPrice())
            list.add(priceAttr)
        }
        data.setAlAttributes(list)
    }

    /*--/API INTERACTION/--*/
    public fun getAllPosts(offset: Int, limit: Int) {
        // Loads one page of the feed: a 200 fills alPostData, a 404 only updates the no-data view,
        // and any other status shows the server message. Every non-throwing response then starts
        // getFavoritePosts without updating its view, which in turn loads my posts, so the three
        // lists fill in sequence.
        val apiService: ApiInterface? = APIClient.getClient().create(ApiInterface::class.java)
        // The token is read from libFile at call time, so a rerun from getRefreshedToken sends the
        // new one.
        val call = apiService?.getAllPosts("Bearer " + libFile?.token, libFile?.userId!!, offset, limit)
        // observeOn the main thread lets the callbacks touch views, and subscribeOn io keeps the
        // request off the main thread; in RxJava subscribeOn applies wherever it sits in the
        // chain.
        call?.observeOn(AndroidSchedulers.mainThread())?.subscribeOn(Schedulers.io())?.subscribe(object : Consumer<JsonObject> {
            override fun accept(response: JsonObject?) {
                swipeRefresh.isRefreshing = false
                Log.v("IDM", "ALL POST RESPONSE : " + response.toString())
                if (response?.get("status_code")?.asInt == 200) {
                    if (offset == 0)
                        alPostData.clear()
                    val list: ArrayList<PostData> = Gson().fromJson<ArrayList<PostData>>(response["PostDetails"].asJsonArray.toString(), AllPostsTypeToken().type)
                    alPostData.addAll(list)
                    Log.v("IDM", "POST DATA SIZE " + alPostData.size)
                    // Attributes are rebuilt for every post held in the list, not only for the
                    // page just added.
                    alPostData.forEach { postData ->
                        setattributes(postData)
                    }
                    // Posts found take away a "no data" view an earlier load left over the feed.
                    if (loadedType == "ALL_POST") llNoData.visibility = View.GONE
                    if (offset == 0) {
                        runLayoutAnimation(rvPosting)
                    } else {
                        adpPosting.notifyDataSetChanged()
                    }
                } else if (response?.get("status_code")?.asInt == 404) {
                    // A 404 with nothing loaded on a first page shows the feed's no-data text;
                    // otherwise the posts already held are redisplayed.
                    if (offset == 0 && alPostData.size == 0) {
                        llNoData.visibility = View.VISIBLE
                        tvNoData.text = getString(R.string.txt_no_data_posting)
                    } else {
                        llNoData.visibility = View.GONE
                        if (offset == 0) {
                            runLayoutAnimation(rvPosting)
                        } else {
                            adpPosting.notifyDataSetChanged()
                        }
                    }
                } else {
                    // Any other status shows the response's message field in a failure alert, so
                    // that field must be present.
                    showOkAlertMessage(getString(R.string.txt_failed), response?.get("message")!!.asString, false)
                }
                // Reached after a 200, a 404 or any other status, but not after a thrown error, so
                // a failed feed request leaves favourites and my posts unloaded.
                getFavoritePosts(offsetFav, limitFav, false)
            }
        }, object : io.reactivex.functions.Consumer<Throwable> {
            override fun accept(t: Throwable?) {
                // Only an HTTP 401 from Retrofit leads to refreshToken, with the spinner kept on;
                // any other failure, including errors that are not an HttpException, stops the
                // spinner and shows a generic alert.
                val error: HttpException? = t as? HttpException
                if (error?.code() == 401) {
                    swipeRefresh.isRefreshing = true
                    refreshToken()
                } else {
                    swipeRefresh.isRefreshing = false
                    showOkAlertMessage(getString(R.string.txt_failed), getString(R.string.txt_something_wrong), false)
                }
                t?.printStackTrace()
                Log.v("IDM", "ALL POST RESPONSE FAILED : " + t?.localizedMessage + "::" + error?.code())
            }
        })
    }

    /**
     * Loads a page of favourites. With isRefreshing true (pull-to-refresh or a returned detail
     * screen) it also updates the favourites view; with false, from the feed chain, it only
     * refills alFavPostData. Every response path ends by loading my posts, while a thrown error
     * stops the chain.
     */
    public fun getFavoritePosts(offset: Int, limit: Int, isRefreshing: Boolean) {
        val apiService: ApiInterface? = APIClient.getClient().create(ApiInterface::class.java)
        val call = apiService?.listFavouritePosts("Bearer " + libFile?.token, libFile?.userId!!, offset, limit)
        call?.observeOn(AndroidSchedulers.mainThread())?.subscribeOn(Schedulers.io())?.subscribe(object : Consumer<JsonObject> {
            override fun accept(response: JsonObject?) {
                swipeRefreshFav.isRefreshing = false
                Log.v("IDM", "FAV POST RESPONSE : " + response.toString())
                if (response?.get("status_code")?.asInt == 200) {
                    // Clearing and the choice between animation and notify follow the offsetFav
                    // field, not the offset argument; every caller here passes offsetFav, so the
                    // two agree.
                    if (offsetFav == 0)
                        alFavPostData.clear()
                    val list: ArrayList<PostData> = Gson().fromJson<ArrayList<PostData>>(response["PostDetails"].asJsonArray.toString(), FavoritePostsTypeToken().type)
                    alFavPostData.addAll(list)
                    Log.v("IDM", "FAV POST DATA SIZE " + alFavPostData.size)
                    alFavPostData.forEach { postData ->
                        setattributes(postData)
                    }
                    if (isRefreshing) {
                        if (alFavPostData.size == 0) {
                            // The no-data text is only shown while favourites are the visible
                            // list, so a refresh in the background does not cover another view.
                            if (offsetFav == 0 && loadedType == "FAV_POST") {
                                llNoData.visibility = View.VISIBLE
                                tvNoData.text = getString(R.string.txt_no_data_fav)
                            }
                        } else {
                            llNoData.visibility = View.GONE
                            if (offsetFav == 0) {
                                runLayoutAnimation(rvFavPosting)
                            } else {
                                adpFavPost.notifyDataSetChanged()
                            }
                        }
                    }
                } else if (response?.get("status_code")?.asInt == 403) {
                    // A 403 empties the favourites and notifies the adapter; a 404 leaves them as
                    // they were.
                    alFavPostData.clear()
                    adpFavPost.notifyDataSetChanged()
                } else if (response?.get("status_code")?.asInt == 404) {

                } else {
                    // When not refreshing, a 402 shows its message, loads my posts and returns;
                    // every other status shows its message and reaches the same load below, so in
                    // effect each such status alerts and then loads my posts.
                    if (!isRefreshing)
                        if (response?.get("status_code")?.asInt == 402) {
                            showOkAlertMessage(getString(R.string.txt_failed), response["message"].asString, false)
                            getMyPosts(offsetMyPost, limitMyPost, false)
                            return
                        }
                    showOkAlertMessage(getString(R.string.txt_failed), response?.get("message")!!.asString, false)
                }
                getMyPosts(offsetMyPost, limitMyPost, false)
            }
        }, object : io.reactivex.functions.Consumer<Throwable> {
            override fun accept(t: Throwable?) {
                swipeRefreshFav.isRefreshing = false
                showOkAlertMessage(getString(R.string.txt_failed), getString(R.string.txt_something_wrong), false)
                t?.printStackTrace()
                Log.v("IDM", "FAV POST RESPONSE FAILED : " + t?.localizedMessage)
            }
        })
    }

    /**
     * Last step of the load chain, shaped like getFavoritePosts: isRefreshing true updates the
     * my-posts view, false only refills alMyPostData, 403 and 404 change nothing, and any other
     * status shows the server message. It starts no further request.
     */
    public fun getMyPosts(offset: Int, limit: Int, isRefreshing: Boolean) {
        val apiService: ApiInterface? = APIClient.getClient().create(ApiInterface::class.java)
        val call = apiService?.listMyPostings("Bearer " + libFile?.token, libFile?.userId!!, offset, limit)
        call?.observeOn(AndroidSchedulers.mainThread())?.subscribeOn(Schedulers.io())?.subscribe(object : Consumer<JsonObject> {
            override fun accept(response: JsonObject?) {
                swipeRefreshMyPost.isRefreshing = false
                Log.v("IDM", "ALL POST RESPONSE : " + response.toString())
                if (response?.get("status_code")?.asInt == 200) {
                    if (offsetMyPost == 0)
                        alMyPostData.clear()
                    val list: ArrayList<PostData> = Gson().fromJson<ArrayList<PostData>>(response["PostDetails"].asJsonArray.toString(), MyPostsTypeToken().type)
                    alMyPostData.addAll(list)
                    alMyPostData.forEach { postData ->
                        setattributes(postData)
                    }
                    Log.v("IDM", "MY POST DATA SIZE " + alMyPostData.size)
                    if (isRefreshing) {
                        if (alMyPostData.size == 0) {
                            if (offsetMyPost == 0) {
                                llNoData.visibility = View.VISIBLE
                                tvNoData.text = getString(R.string.txt_no_data_my_post)
                            }
                        } else {
                            llNoData.visibility = View.GONE
                            if (offsetMyPost == 0) {
                                runLayoutAnimation(rvMyPosting)
                            } else {
                                adpMyPosts.notifyDataSetChanged()
                            }
                        }
                    }
                } else if (response?.get("status_code")?.asInt == 403) {

                } else if (response?.get("status_code")?.asInt == 404) {

                } else {
                    if (!isRefreshing)
                        if (response?.get("status_code")?.asInt == 402) {
                            showOkAlertMessage(getString(R.string.txt_failed), response["message"].asString, false)
                            return
                        }
                    showOkAlertMessage(getString(R.string.txt_failed), response?.get("message")!!.asString, false)
                }
            }
        }, object : io.reactivex.functions.Consumer<Throwable> {
            override fun accept(t: Throwable?) {
                swipeRefreshMyPost.isRefreshing = false
                showOkAlertMessage(getString(R.string.txt_failed), getString(R.string.txt_something_wrong), false)
                t?.printStackTrace()
                Log.v("IDM", "MY POST RESPONSE FAILED : " + t?.localizedMessage)
            }
        })
    }

    /**
     * Builds a search from appData's filter data and shows the results in rvFilter. The spinner is
     * turned on here because neither caller, handlePostTypeVisibility nor the filter refresh
     * listener, does it.
     */
    private fun getFilteredPostsNew(offset: Int, limit: Int, isRefreshing: Boolean) {
        swipeRefreshFilter.isRefreshing = true
        /*--/CREATE LIST WHICH IS GOING TO SEND IN API WITH DATA/--*/
        val apiService: ApiInterface? = APIClient.getClient().create(ApiInterface::class.java)
        val reqObj = JsonObject()
        val demandSupply = JsonArray()
        // The demand/supply choices are copied unchanged into the is_demand_supply array.
        appData?.getFilterData()?.getAlDemandSupply()!!.forEach {
            demandSupply.add(it)
        }
        // Approved product ids are taken from the user's product info on every search; a product
        // whose status is anything but Approved, ignoring case, never enters searchDetails.
        for (productInfo in user.getAlProductInfo()) {
            if (productInfo.approvalStatus.equals("Approved", true))
                alApprovedProducts.add(productInfo.productId)

        }

        val searchDetails = JsonArray()
        try {
            // For each approved filter product this collects the ids of selected attributes and of
            // selected sub-attributes (a sub-attribute counts even when its parent is not
            // selected), then adds the exclude flag and the price, carat and stone bounds.
            for (product in appData?.getFilterData()?.getAlProdAttribute()!!) {
                if (alApprovedProducts.contains(product.id)) {
                    val obj = JsonObject()
                    obj.addProperty("product_id", product.id)
                    val attributeIds = JsonArray()
                    for (category in product.alCategories) {
                        for (attribute in category.getAlAttributes()) {
                            if (attribute.isSelected())
                                attributeIds.add(attribute.getId())
                            for (subAttribute in attribute.getAlSubAttributes()) {
                                if (subAttribute.isSelected())
                                    attributeIds.add(subAttribute.getId())
                            }
                        }
                    }
                    obj.add("attributeId", attributeIds)
                    // The exclude flag goes out as the strings yes or no, not as a boolean.
                    if (product.isExclude)
                        obj.addProperty("is_exclude", "yes")
                    else
                        obj.addProperty("is_exclude", "no")
                    obj.addProperty("min_price", product.priceMin)
                    obj.addProperty("max_price", product.priceMax)
                    obj.addProperty("carat_min", product.caratMin)
                    obj.addProperty("carat_max", product.caratMax)
                    obj.addProperty("stone_min", product.stoneMin)
                    obj.addProperty("stone_max", product.stoneMax)
                    // Products without any filter criteria are left out of the search
                    if (!product.isExclude && attributeIds.size() <= 0 && product.caratMin == "" && product.caratMax == "" && product.stoneMin == "" && product.stoneMax == "" && product.priceMin == "" && product.priceMax == "") {
                        // Example: a product that is not excluded, has no selected ids and has all
                        // six bounds as empty strings is skipped; setting only caratMin to 1, or
                        // marking it excluded, is enough to send it.
                        continue
                    }

                    searchDetails.add(obj)
                }
            }
            // These top-level fields sit inside the try, so an exception while building any part
            // is printed and the request still goes out with only the fields added up to that
            // point.
            reqObj.addProperty("user_id", libFile?.userId!!)
            reqObj.addProperty("offset", offset)
            reqObj.addProperty("limit", limit)
            reqObj.add("searchDetails", searchDetails)
            reqObj.addProperty("users_name", appData?.getFilterData()?.getUserName()!!)
            reqObj.addProperty("descriptionKey", appData?.getFilterData()?.getDescription()!!)
            reqObj.add("is_demand_supply", demandSupply)
            reqObj.addProperty("any_or_active", appData?.getFilterData()?.getAnyOrActive()!!)
            reqObj.addProperty("companyname", appData?.getFilterData()?.getCompanyName()!!)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        Log.v("IDM", "FILTER DATA : " + reqObj.toString())
        // reqObj is passed as the request payload; the reply is handled like the feed: a 200 fills
        // alFilterData, a 404 shows no-data on a first page, and other statuses show the server
        // message.
        apiService?.searchPost("Bearer " + libFile?.token, reqObj)?.observeOn(AndroidSchedulers.mainThread())?.subscribeOn(Schedulers.io())?.subscribe(object : Consumer<JsonObject> {
            override fun accept(response: JsonObject?) {
                swipeRefreshFilter.isRefreshing = false
                Log.v("IDM", "FILTER POST RESPONSE : " + response.toString())
                if (response?.get("status_code")?.asInt == 200) {
                    val json = response.get("PostDetails").asJsonArray
                    // offset here is this method's argument, which both callers take from
                    // offsetFilter.
                    if (offset == 0)
                        alFilterData.clear()
                    val list: ArrayList<PostData> = Gson().fromJson<ArrayList<PostData>>(json.toString(), FilteredPostsTypeToken().type)
                    alFilterData.addAll(list)
                    Log.v("IDM", "FILTER DATA SIZE " + alFilterData.size)
                    alFilterData.forEach { postData ->
                        setattributes(postData)
                    }
                    // After a 200 the no-data view is hidden without checking whether the list
                    // came back empty.
                    llNoData.visibility = View.GONE
                    if (offset == 0) {
                        runLayoutAnimation(rvFilter)
                    } else {
                        adpFilter.notifyDataSetChanged()
                    }
                } else if (response?.get("status_code")?.asInt == 404) {
                    // A new search that finds nothing drops the previous search's results.
                    if (offset == 0) { alFilterData.clear(); adpFilter.notifyDataSetChanged() }
                    if (offset == 0 && alFilterData.size == 0) {
                        llNoData.visibility = View.VISIBLE
                        tvNoData.text = getString(R.string.txt_no_data_posting)
                    } else {
                        llNoData.visibility = View.GONE
                        if (offset == 0) {
                            runLayoutAnimation(rvFilter)
                        } else {
                            adpFilter.notifyDataSetChanged()
                        }
                    }
                } else {
                    showOkAlertMessage(getString(R.string.txt_failed), response?.get("message")!!.asString, false)
                }
            }
        }, object : io.reactivex.functions.Consumer<Throwable> {
            override fun accept(t: Throwable?) {
                swipeRefreshFilter.isRefreshing = false
                showOkAlertMessage(getString(R.string.txt_failed), getString(R.string.txt_something_wrong), false)
                t?.printStackTrace()
                Log.v("IDM", "FILTER POST RESPONSE FAILED : " + t?.localizedMessage)
            }
        })
    }

    /**
     * Fetches every product with its categories and attributes into appData, copies them into the
     * filter data's product list and appends a price category to each filter product. A non-200
     * status changes nothing, and errors go to ProductAttributeErrorConsumer.
     */
    private fun getProductAttributes() {
        val apiService: ApiInterface? = APIClient.getClient().create(ApiInterface::class.java)
        val call = apiService?.getProductsAttributes("Bearer " + libFile?.token)
        call?.observeOn(AndroidSchedulers.mainThread())?.subscribeOn(Schedulers.io())?.subscribe(object : Consumer<JsonObject> {
            override fun accept(response: JsonObject?) {
                Log.v("IDM", "PRODUCT ATTRIBUTE RESPONSE : " + response.toString())
                if (response?.get("status_code")?.asInt == 200) {
                    // The shared list is cleared and refilled in place, so anything holding the
                    // same list reference sees the new products.
                    appData?.getAlProdAttribute()?.clear()
                    appData?.getAlProdAttribute()?.addAll(Gson().fromJson<ArrayList<Product>>(response["productDetails"].asJsonArray.toString(), ProductAttributesTypeToken().type))
                    appData?.getFilterData()?.getAlProdAttribute()?.clear()
                    appData?.getFilterData()?.getAlProdAttribute()?.addAll(appData?.getAlProdAttribute()!!)

                    // Price is added as an extra category to every filter product
                    val dummyCategory: Category = Category()
                    // One Category object is created and that same instance is appended to every
                    // filter product's categories.
                    dummyCategory.setId(555)
                    dummyCategory.setTitle(getString(R.string.txt_price))
                    appData?.getFilterData()?.getAlProdAttribute()!!.forEach {
                        it.alCategories.add(dummyCategory)
                    }
                }
            }
        }, ProductAttributeErrorConsumer)
    }

    /**
     * Public entry for opening a chat with a given user: shows the rlAnimate overlay, asks the
     * server for a conversation id with that user and, on a 200, opens the chat thread with a
     * ChatUser filled from the user's details. The overlay is hidden on every outcome, success,
     * failure status or error.
     */
    public fun getConversationId(user: UserData) {
        rlAnimate.visibility = View.VISIBLE
        val apiService: ApiInterface? = APIClient.getClient().create(ApiInterface::class.java)
        val call = apiService?.getConversationId("Bearer " + libFile?.token, user.getId(), 0)
        call?.observeOn(AndroidSchedulers.mainThread())?.subscribeOn(Schedulers.io())?.subscribe(object : Consumer<JsonObject> {
            override fun accept(response: JsonObject?) {
                rlAnimate.visibility = View.GONE
                Log.v("IDM", "CONVERSATION ID RESPONSE : " + response.toString())
                if (response?.get("status_code")?.asInt == 200) {
                    // A 200 reply must carry conversation_id as an integer.
                    val conversationId: Int = response.get("conversation_id").asInt
                    val chatUser: ChatUser = ChatUser()
                    chatUser.setConversationId(conversationId)
                    chatUser.setUserId(user.getId())
                    chatUser.setEmail(user.getEmail())
                    chatUser.setName(user.getUserDetail().getName())
                    chatUser.setCompany(user.getUserDetail().getCompany())
                    chatUser.setAddress(user.getUserDetail().getAddress())
                    chatUser.setPhone(user.getUserDetail().getPhone())
                    chatUser.setDescription(user.getUserDetail().getDescription())
                    chatUser.setProfilePic(user.getUserDetail().getProfilePicture())
                    chatUser.setBusinessCardPic(user.getUserDetail().getBusinessCardPic())
                    goToChatThreadScreen(chatUser)
                } else {
                    showOkAlertMessage(getString(R.string.txt_failed), response?.get("message")!!.asString, false)
                }
            }
        }, object : io.reactivex.functions.Consumer<Throwable> {
            override fun accept(t: Throwable?) {
                rlAnimate.visibility = View.GONE
                showOkAlertMessage(getString(R.string.txt_failed), getString(R.string.txt_something_wrong), false)
                t?.printStackTrace()
                Log.v("IDM", "CONVERSATION ID RESPONSE FAILED : " + t?.localizedMessage)
            }
        })
    }

    /**
     * Asks how many social chat messages came after the id stored in libFile; messageCount is read
     * as a boolean and true turns the unread badge on. A false value leaves the badge as it is,
     * and errors go to SocialChatUnreadCountErrorConsumer.
     */
    private fun getSocialChatUnreadCount() {
        val apiService: ApiInterface? = APIClient.getClient().create(ApiInterface::class.java)
        val call = apiService?.getSocialChatUnreadCount("Bearer " + libFile?.token, libFile?.socialChatLastId!!)
        call?.observeOn(AndroidSchedulers.mainThread())?.subscribeOn(Schedulers.io())?.subscribe(object : Consumer<JsonObject> {
            override fun accept(response: JsonObject?) {
                Log.v("IDM", "SOCIAL CHAT COUNT RESPONSE : " + response.toString())
                if (response?.get("status_code")?.asInt == 200) {
                    if (response.get("messageCount").asBoolean) {
                        ivUnread.visibility = View.VISIBLE
                    }
                }
            }
        }, SocialChatUnreadCountErrorConsumer)
    }
    /*--/API INTERACTION/--*/
}
