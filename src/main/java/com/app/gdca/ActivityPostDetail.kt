/*
 * Shows one post handed in by the calling screen and lets the viewer act on it. It displays the
 * poster's details, a product icon, up to four images, the status, a reference id and attribute
 * rows. The viewer can favourite the post or contact the poster, and the owner can edit, close or
 * reopen it. onCreate runs initData to read the post and the user and build the image list, then
 * initUi to fill the views and attach listeners. Favourite and status requests run on an io
 * thread, deliver results on the main thread, update selectedPost in place and set isChanged, so
 * onBackPressed hands the updated post back with RESULT_OK. Guest users see a blurred name and
 * company and get a sign-up dialog instead of the contact actions.
 */
package com.app.gdca

import android.app.Activity
import android.app.Dialog
import android.graphics.BlurMaskFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.ActionBar
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.app.gdca.model.ChatUser
import com.app.gdca.model.FavouritePost
import com.app.gdca.model.PostData
import com.app.gdca.model.UserData
import com.app.gdca.network.APIClient
import com.app.gdca.network.ApiInterface
import com.app.gdca.util.Utils
import com.app.gdca.util.Validator
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import github.nisrulz.screenshott.ScreenShott

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_post_detail.*

import java.text.SimpleDateFormat
import java.util.TimeZone

class ActivityPostDetail : ActivityBase() {

    /**
     * Current user read from libFile in initData; a systemRole equal to "Guest" (any case) gates
     * chat, call, email and the profile tap.
     */
    private lateinit var loginUser: UserData;
    /**
     * Post read from the "SELECTED_POST" extra; favouritePost and changePostStatus change it in
     * place, and onBackPressed returns it under the same key.
     */
    private lateinit var selectedPost: PostData;
    /**
     * Non-empty image paths from imageOne to imageFour, kept in that order with the gaps closed
     * up, so index 0 to 3 feeds ivImg1 to ivImg4. For example, if only imageTwo and imageFour are
     * set, ivImg1 shows imageTwo, ivImg2 shows imageFour, and cards 3 and 4 are hidden.
     */
    private lateinit var alImages: ArrayList<String>;
    /**
     * Set by favouritePost before every request, and by changePostStatus on success; nothing
     * resets it, so one change is enough to return a result.
     */
    private var isChanged: Boolean = false;
    /**
     * Assigned in onPrepareOptionsMenu and later read by changePostStatus, which can only start
     * from these menu items, so both are set by the time it runs.
     */
    private lateinit var menuClose: MenuItem;
    private lateinit var menuActive: MenuItem;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_post_detail);
        // initData must run before initUi, because initUi reads the lateinit selectedPost,
        // loginUser and alImages.
        initData();
        initUi();
    }

    /**
     * Writes the post back onto the intent that started this screen and returns it as the result.
     * When nothing changed, no result is set and the caller gets the default cancel result.
     */
    override fun onBackPressed() {
        if (isChanged) {
            intent.putExtra("SELECTED_POST", selectedPost);
            setResult(Activity.RESULT_OK, intent)
        }
        super.onBackPressed()
    }


    override fun initData() {
        super.initData()

        // The cast throws if the extra is missing or of another type, and the following line
        // throws if libFile or its current user is null.
        selectedPost = intent.getSerializableExtra("SELECTED_POST") as PostData;
        loginUser = libFile?.getCurrentUser(applicationContext)!!;
        alImages = ArrayList();
        // Each image slot is added only when it is non-null and non-empty, which keeps alImages
        // free of blank paths.
        selectedPost.imageOne?.let {
            if (it != "")
                alImages.add(it);
        }
        selectedPost.imageTwo?.let {
            if (it != "")
                alImages.add(it);
        }
        selectedPost.imageThree?.let {
            if (it != "")
                alImages.add(it);
        }
        selectedPost.imageFour?.let {
            if (it != "")
                alImages.add(it);
        }
    }

    private fun initUi() {
        toolbar.navigationIcon = ContextCompat.getDrawable(applicationContext!!, R.mipmap.icon_header_back)
        setSupportActionBar(toolbar)
        supportActionBar?.setTitle("");

        // The title is left blank because tvTitle in the layout takes its place, and home-as-up
        // makes the back icon send android.R.id.home to onOptionsItemSelected.
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP or ActionBar.DISPLAY_SHOW_HOME);
        tvTitle.typeface = appData?.fontRegular
        tvName.typeface = appData?.fontRegular
        tvName.text = selectedPost.user.userDetail.name;
        tvCountry.text = "${selectedPost.user.userDetail.region}, ${selectedPost.user.userDetail.country}";
        tvCompanyName.typeface = appData?.fontRegular;
        tvCompanyName.text = selectedPost.user.userDetail.company;

        // Guests can see that a poster exists but not who it is; the name and company are blurred,
        // not hidden.
        if (loginUser.systemRole.equals("Guest", true)) {
            Utils.applyBlurMaskFilter(tvName, BlurMaskFilter.Blur.NORMAL);
            Utils.applyBlurMaskFilter(tvCompanyName, BlurMaskFilter.Blur.NORMAL);
        }

        // The stored profile picture path is relative, so it is joined to
        // AppConstants.URL_BASE_IMAGE and drawn with the circular request options.
        Glide.with(this@ActivityPostDetail).asBitmap().load(AppConstants.URL_BASE_IMAGE + selectedPost.user.userDetail.profilePicture).apply(requestOptionsCircle!!).into(ivUserImg);

        // libFile.userId is a string parsed to Int here, which throws on a non-numeric value.
        // Light gray marks the contact icons as inactive on the viewer's own post, and the click
        // listeners below also ignore taps in that case.
        if (libFile?.userId!!.toInt() == selectedPost.userId) {
            // same as the login user
            ivChat.setColorFilter(ContextCompat.getColor(this, R.color.color_light_gray), PorterDuff.Mode.SRC_IN)
            ivEmail.setColorFilter(ContextCompat.getColor(this, R.color.color_light_gray), PorterDuff.Mode.SRC_IN)
            ivCall.setColorFilter(ContextCompat.getColor(this, R.color.color_light_gray), PorterDuff.Mode.SRC_IN)
        } else {
            ivChat.setColorFilter(ContextCompat.getColor(this, R.color.color_dark_gray), PorterDuff.Mode.SRC_IN)
            ivEmail.setColorFilter(ContextCompat.getColor(this, R.color.color_dark_gray), PorterDuff.Mode.SRC_IN)
            ivCall.setColorFilter(ContextCompat.getColor(this, R.color.color_dark_gray), PorterDuff.Mode.SRC_IN)
        }

        // A null favPost means the viewer has not favourited the post; the same rule picks the
        // icon again in favouritePost.
        if (selectedPost.favPost == null)
            ivLike.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_star_dark_gray))
        else
            ivLike.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_star_orange))

        // Exactly one branch can match the product id; an id matching none of these constants
        // keeps the layout's default image, which is still tinted below.
        if (selectedPost.product.id == AppConstants.SMALL_DIAMOND) {
            ivProductType.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_small_diamond))
        } else if (selectedPost.product.id == AppConstants.MID_DIAMOND) {
            ivProductType.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_mid_diamond))
        } else if (selectedPost.product.id == AppConstants.LARGE_DIAMOND) {
            ivProductType.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_large_diamond_purple))
        } else if (selectedPost.product.id == AppConstants.CVD) {
            ivProductType.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_cvd))
        } else if (selectedPost.product.id == AppConstants.CLOSEOUT) {
            ivProductType.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_closeout))
        } else if (selectedPost.product.id == AppConstants.COLOR_STONE) {
            ivProductType.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_colored_stones))
        } else if (selectedPost.product.id == AppConstants.JEWELLERY) {
            ivProductType.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_jewelery))
        } else if (selectedPost.product.id == AppConstants.OTHER) {
            ivProductType.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_other))
        }

        ivProductType.setColorFilter(ContextCompat.getColor(applicationContext!!, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);

        // A tap shows the product title in a tooltip below the icon, which stays open until the
        // user touches outside it.
        ivProductType.setOnClickListener { v ->
            SimpleTooltip.Builder(this)
                .anchorView(v)
                .contentView(R.layout.item_tooltip, R.id.tvProductName)
                .textColor(Color.WHITE)
                .backgroundColor(ContextCompat.getColor(applicationContext!!, R.color.colorPrimary))
                .text(selectedPost.product.title)
                .dismissOnOutsideTouch(true)
                .dismissOnInsideTouch(false)
                .gravity(Gravity.BOTTOM)
                .animated(true)
                .transparentOverlay(false)
                .build()
                .show();
        }
        tvTime.typeface = appData?.fontRegular
        // createdAt is read as a UTC "yyyy-MM-dd HH:mm:ss" string; if parsing fails, the exception
        // is caught and logged, and tvTime keeps its layout text.
        try {

            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC");
            val date = simpleDateFormat.parse(selectedPost.createdAt);
            tvTime.text = Validator.getFormattedDate(this@ActivityPostDetail, date!!.time);
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Each slot checks the list size before indexing, so a post with two images fills slots 1
        // and 2 and hides both the card and the image of slots 3 and 4.
        if (alImages.size > 0) {
            Glide.with(this@ActivityPostDetail).asBitmap().load(AppConstants.URL_BASE_IMAGE + alImages[0]).apply(requestOptions!!).into(ivImg1);
            ivImg1.setOnClickListener { goToDisplayLargeImageScreen(it, alImages[0]) }
        } else {
            card1.visibility = View.GONE;
            ivImg1.visibility = View.GONE
        }

        if (alImages.size > 1) {
            Glide.with(this@ActivityPostDetail).asBitmap().load(AppConstants.URL_BASE_IMAGE + alImages[1]).apply(requestOptions!!).into(ivImg2)
            ivImg2.setOnClickListener { goToDisplayLargeImageScreen(it, alImages[1]) }
        } else {
            card2.visibility = View.GONE;
            ivImg2.visibility = View.GONE
        }

        if (alImages.size > 2) {
            Glide.with(this@ActivityPostDetail).asBitmap().load(AppConstants.URL_BASE_IMAGE + alImages[2]).apply(requestOptions!!).into(ivImg3)
            ivImg3.setOnClickListener { goToDisplayLargeImageScreen(it, alImages[2]) }
        } else {
            card3.visibility = View.GONE;
            ivImg3.visibility = View.GONE
        }

        if (alImages.size > 3) {
            Glide.with(this@ActivityPostDetail).asBitmap().load(AppConstants.URL_BASE_IMAGE + alImages[3]).apply(requestOptions!!).into(ivImg4)
            ivImg4.setOnClickListener { goToDisplayLargeImageScreen(it, alImages[3]) }
        } else {
            card4.visibility = View.GONE;
            ivImg4.visibility = View.GONE
        }
        tvStatus.typeface = appData?.fontMedium
        setStatus(selectedPost.status)
        tvSupply.typeface = appData?.fontMedium
        tvSupply.text = selectedPost.demandOrSupply;
        tvDescription.typeface = appData?.fontRegular
        tvDescription.text = selectedPost.description;
        // The star flips at once, before the request. favouritePost leaves favPost unchanged when
        // the request fails and redraws the star from it, which undoes the flip.
        ivLike.setOnClickListener {
            animationBounce(it)
            val status: String;
            if (selectedPost.favPost == null) {
                status = "add_fav"
                ivLike.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_star_orange))
            } else {
                status = "remove_fav"
                ivLike.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_star_dark_gray))
            }
            favouritePost(status)
        }
        ivChat.setOnClickListener {
            // Taps on one's own post do nothing; for other posts, guests get the sign-up dialog
            // and everyone else opens the chat once a conversation id arrives.
            if (libFile?.userId!!.toInt() != selectedPost.userId) {
                animationBounce(it)
                if (loginUser.systemRole.equals("Guest", true)) {
                    showRequiredSignupDialog()
                } else {
                    getConversationId(selectedPost.user);
                }
            }
        }

        ivCall.setOnClickListener {
            if (libFile?.userId!!.toInt() != selectedPost.userId) {
                if (loginUser.systemRole.equals("Guest", true)) {
                    showRequiredSignupDialog()
                } else {
                    // The call goes to the poster's phone from userDetail; there is no bounce
                    // animation here, unlike the chat tap.
                    Utils.loadCall(this, selectedPost.user.userDetail.phone)
                }
            }
        }
        ivEmail.setOnClickListener {
            if (libFile?.userId!!.toInt() != selectedPost.userId) {
                if (loginUser.systemRole.equals("Guest", true)) {
                    showRequiredSignupDialog()
                } else {
                    // The body lists the viewer's name, company, email and phone on separate
                    // lines, then a blank line and the post description. It is inserted into
                    // txt_email_text after the poster's name.
                    var extraEmailText = "${loginUser.name}\n" +
                            "${loginUser.company}\n" +
                            "${loginUser.email}\n" +
                            "${loginUser.phone}\n\n"
                    extraEmailText += "${selectedPost.description}"
                    val emailText = String.format(
                        getString(R.string.txt_email_text),
                        selectedPost.user.userDetail.name,
                        extraEmailText
                    )
                    // A screenshot of the rlMain view is saved to the pictures folder under a
                    // fixed name, and its file Uri is attached to the email.
                    val bitmap =
                        ScreenShott.getInstance().takeScreenShotOfView(findViewById(R.id.rlMain))
                    val file =
                        ScreenShott.getInstance().saveScreenshotToPicturesFolder(
                            applicationContext,
                            bitmap,
                            "my_screenshot_filename"
                        )
                    Utils.loadEmail(
                        this,
                        selectedPost.user.email,
                        getString(R.string.txt_email_subject),
                        emailText,
                        Uri.fromFile(file)
                    )
                }
            }
        }
        rlUserDetail.setOnClickListener {
            if (loginUser.systemRole.equals("Guest", true)) {
                showRequiredSignupDialog()
            } else {
                // The own-profile check compares the post's userId as a string with the stored id
                // string, while the checks above compare integers.
                if (selectedPost.userId.toString() == libFile?.userId) {
                    goToProfileScreen()
                } else {
                    goToOtherUserProfileScreen(selectedPost.user);
                }
            }
        }
        tvRefId.typeface = appData?.fontRegular
        tvRefId.text = getString(R.string.txt_reference_id)
        tvRefIdVal.typeface = appData?.fontRegular
        var strId: String;
        // The reference id is D for "demand" (any case) and S for any other value, followed by the
        // id zero-padded to at least four digits. For example, supply id 7 gives "S0007" and
        // demand id 12345 gives "D12345".
        if (selectedPost.demandOrSupply.equals("demand", true)) {
            strId = String.format("D%04d", selectedPost.id)
        } else {
            strId = String.format("S%04d", selectedPost.id)
        }
        tvRefIdVal.text = strId

        // Attribute rows are added last, after all fixed fields are set.
        loadAttributes();
    }

    /**
     * The text is always replaced, but only Active, Closed and Expired (any case) set a color. Any
     * other value, null included, keeps the previous text color.
     */
    private fun setStatus(status: String?) {
        tvStatus.text = status;
        if (status.equals("Active", true)) {
            tvStatus.setTextColor(Color.parseColor("#088100"));
        } else if (status.equals("Closed", true)) {
            tvStatus.setTextColor(Color.parseColor("#a90002"));
        } else if (status.equals("Expired", true)) {
            tvStatus.setTextColor(Color.parseColor("#4e4e4e"));
        }
    }

    /**
     * Inflates one row per attribute into llAttributes, and rows at even indexes (0, 2, 4…) get a
     * shaded background so the rows alternate. The value reads as the title followed by each value
     * after "  |  ". For example, title "Shape" with values Round and Oval gives "Shape  |  Round
     * |  Oval".
     */
    private fun loadAttributes() {
        for ((index, attributes) in selectedPost.alAttributes.withIndex()) {
            val vi = LayoutInflater.from(this);
            val v = vi.inflate(R.layout.item_post_attributes, null);
            val llMain = v.findViewById<LinearLayout>(R.id.llMain);
            if (index % 2 == 0) {
                llMain.setBackgroundColor(Color.parseColor("#F9FAFC"));
            }
            val tvCategory = v.findViewById<TextView>(R.id.tvCategory);
            tvCategory.typeface = appData?.fontRegular
            tvCategory.text = attributes.category.title;
            val tvValue = v.findViewById<TextView>(R.id.tvValue);
            tvValue.typeface = appData?.fontRegular
            val strBuilder = StringBuilder();
            strBuilder.append(attributes.title);
            for (value in attributes.alAttrVals) {
                strBuilder.append("  |  ");
                strBuilder.append(value);
            }
            tvValue.text = strBuilder.toString();
            llAttributes.addView(v);
        }
    }

    /**
     * The dialog has no title bar, a transparent window background, and ignores taps outside it.
     * The cancel button is set up but hidden, and the Yes button only closes the dialog.
     */
    private fun showRequiredSignupDialog() {
        val dialog = Dialog(this, R.style.ApprovalDialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setContentView(R.layout.item_dialog_approval)
        val ivTopImg = dialog.findViewById<ImageView>(R.id.ivTopImg)
        ivTopImg.setImageDrawable(ContextCompat.getDrawable(applicationContext!!, R.drawable.icon_dialog_exclamation))
        val tvTitleMsg = dialog.findViewById<TextView>(R.id.tvTitleMsg)
        tvTitleMsg.typeface = appData?.fontRegular
        tvTitleMsg.text = getString(R.string.app_name)
        val tvTitleSubMsg = dialog.findViewById<TextView>(R.id.tvTitleSubMsg)
        tvTitleSubMsg.typeface = appData?.fontRegular
        tvTitleSubMsg.text = getString(R.string.txt_signup_see_detail)

        val btnCancel = dialog.findViewById<Button>(R.id.btnCancel)
        btnCancel.typeface = appData?.fontRegular
        btnCancel.visibility = View.GONE
        btnCancel.text = getString(R.string.txt_remind_later)
        btnCancel.setOnClickListener { dialog.cancel() }

        val btnYes = dialog.findViewById<Button>(R.id.btnYes)
        btnYes.typeface = appData?.fontRegular
        btnYes.text = getString(R.string.txt_signup_now)
        btnYes.background = ContextCompat.getDrawable(applicationContext!!, R.drawable.bg_selector_purple_gradient)
        btnYes.setOnClickListener {
            dialog.cancel()
        }
        dialog.show()
    }

    /**
     * Only inflates the menu; which items show is decided in onPrepareOptionsMenu.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_post_detail, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Only the post's owner sees edit, plus close for an Active post or reopen for a Closed one.
     * For any other owner status, such as Expired, close and reopen keep their menu-file
     * visibility, and non-owners see none of the three. The not-null assertions throw if the menu
     * or either item is missing.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        val menuEdit = menu?.findItem(R.id.action_edit_post);
        menuClose = menu?.findItem(R.id.action_close_post)!!;
        menuActive = menu?.findItem(R.id.action_active_post)!!;
        val postUserId = selectedPost.userId;
        val userId = libFile?.userId?.toInt();
        if (userId != null && postUserId == userId) {
            menuEdit?.setVisible(true)
            if (selectedPost.status.equals("Active", true)) {
                menuClose.setVisible(true);
                menuActive.setVisible(false);
            } else if (selectedPost.status.equals("Closed", true)) {
                menuClose.setVisible(false);
                menuActive.setVisible(true);
            }
        } else {
            menuEdit?.setVisible(false)
            menuClose.setVisible(false);
            menuActive.setVisible(false);
        }

        // Returning true makes the menu display.
        return true;
    }

    /**
     * Home goes through onBackPressed so the changed post is still returned. Edit opens the
     * add-post screen in edit mode with appData's attribute list, and close or reopen call
     * changePostStatus with the new status name.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null && item.itemId == android.R.id.home) {
            onBackPressed()
            return true;
        } else if (item != null && item.itemId == R.id.action_edit_post) {
            goToAddPostScreen(appData?.alProdAttribute!!, true, selectedPost)
            return true;
        } else if (item != null && item.itemId == R.id.action_close_post) {
            changePostStatus("Closed");
            return true;
        } else if (item != null && item.itemId == R.id.action_active_post) {
            changePostStatus("Active")
            return true;
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Sends "add_fav" or "remove_fav" for the current post, using the bearer token and user id
     * from libFile.
     */
    private fun favouritePost(status: String) {
        // This is set before the request is sent, so the post is returned on back even if the
        // request then fails.
        isChanged = true
        val apiService = APIClient.getClient().create(ApiInterface::class.java)
        apiService.favouritePost("Bearer " + libFile?.token, libFile?.userId!!, selectedPost.id.toString(), status)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ result ->
                Log.v("IDM", "ADD FAVOURITE RESPONSE : $result")
                // Both 200 and 204 count as success. Removal clears favPost, and adding parses the
                // "favouriteInformation" object into a FavouritePost. That way favPost matches the
                // star the click handler already drew.
                if (result.get("status_code").asInt == 200 || result.get("status_code").asInt == 204) {
                    if (status == "remove_fav") {
                        selectedPost.favPost = null
                    } else {
                        val gson = Gson()
                        val type = object : TypeToken<FavouritePost>() {}.type
                        selectedPost.favPost = gson.fromJson(result.get("favouriteInformation").asJsonObject.toString(), type)
                    }
                } else {
                    // On any other status code, the star is redrawn from the unchanged favPost,
                    // which undoes the early flip.
                    if (selectedPost.favPost == null)
                        ivLike.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_star_dark_gray))
                    else
                        ivLike.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_star_orange))
                }
            }, { error ->
                if (selectedPost.favPost == null)
                    // On a transport or parse error, the star is restored the same way, so the
                    // icon and favPost stay in step.
                    ivLike.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_star_dark_gray))
                else
                    ivLike.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_star_orange))
                error.printStackTrace()
                Log.v("IDM", "ADD FAVOURITE RESPONSE FAILED : " + error.localizedMessage)
            })
    }

    /**
     * Asks the server for a conversation with the given user, passing 0 as the third argument. On
     * status 200 it copies the user's account and detail fields, with the returned conversation
     * id, into a ChatUser and opens the chat thread. Any other code shows the server's message,
     * and an error shows a generic failure alert.
     */
    fun getConversationId(user: UserData) {
        val apiService = APIClient.getClient().create(ApiInterface::class.java)
        apiService.getConversationId("Bearer " + libFile?.token, user.id, 0)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ result ->
                Log.v("IDM", "CHAT MESSAGES RESPONSE : $result")
                if (result.get("status_code").asInt == 200) {
                    val conversationId = result.get("conversation_id").asInt
                    val objChatUser = ChatUser()
                    objChatUser.conversationId = conversationId
                    objChatUser.userId = user.id
                    objChatUser.email = user.email
                    objChatUser.name = user.userDetail.name
                    objChatUser.company = user.userDetail.company
                    objChatUser.address = user.userDetail.address
                    objChatUser.phone = user.userDetail.phone
                    objChatUser.description = user.userDetail.description
                    objChatUser.profilePic = user.userDetail.profilePicture
                    objChatUser.businessCardPic = user.userDetail.businessCardPic

                    goToChatThreadScreen(objChatUser)
                } else {
                    showOkAlertMessage(getString(R.string.txt_failed), result.get("message").asString, false)
                }

            }, { error ->
                showOkAlertMessage(getString(R.string.txt_failed), getString(R.string.txt_something_wrong), false)
                error.printStackTrace()

                Log.v("IDM", "CHAT MESSAGES RESPONSE FAILED : " + error.localizedMessage)
            })
    }

    /**
     * Shows the rlAnimate overlay while the request runs and hides it on both success and error.
     */
    private fun changePostStatus(status: String) {
        rlAnimate.visibility = View.VISIBLE;
        val apiService = APIClient.getClient().create(ApiInterface::class.java)
        apiService.changePostStatus("Bearer " + libFile?.token, libFile?.userId!!.toInt(), selectedPost.id, status)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ result ->
                rlAnimate.visibility = View.GONE;
                Log.v("IDM", "CHAT MESSAGES RESPONSE : $result")
                // Only status 200 applies the change: the status text and color,
                // selectedPost.status and isChanged all update. The menu then swaps to the
                // opposite action, so a post just closed offers reopen and one just reopened
                // offers close.
                if (result.get("status_code").asInt == 200) {
                    isChanged = true;
                    setStatus(status);
                    selectedPost.status = status;
                    if (status.equals("Active", true)) {
                        menuActive.setVisible(false);
                        menuClose.setVisible(true);
                    } else if (status.equals("Closed", true)) {
                        menuActive.setVisible(true);
                        menuClose.setVisible(false);
                    }
                } else {
                    // A failure code shows the server's message and leaves the post, status text
                    // and menu unchanged.
                    showOkAlertMessage(getString(R.string.txt_failed), result.get("message").asString, false)
                }
            }, { error ->
                rlAnimate.visibility = View.GONE;
                showOkAlertMessage(getString(R.string.txt_failed), getString(R.string.txt_something_wrong), false)
                error.printStackTrace()

                Log.v("IDM", "CHAT MESSAGES RESPONSE FAILED : " + error.localizedMessage)
            })
    }

}
