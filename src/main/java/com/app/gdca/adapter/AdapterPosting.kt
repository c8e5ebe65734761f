/*
 * Binds a list of PostData posts to RecyclerView rows showing the poster, a D/S reference number,
 * status, product icon, up to four attributes and the post time, and handles taps on the row,
 * product icon, star, call, email and chat icons. The constructor loads AppData, LibFile and the
 * current user once; onBindViewHolder reads them for each row, and MyViewHolder takes its fonts
 * from AppData. Contact actions do nothing on the viewer's own posts and open a sign-up dialog for
 * guests. A star tap changes the icon at once, then favouritePost sends the change and either
 * stores the reply and rebinds the list or restores the icon.
 */
package com.app.gdca.adapter

import com.app.gdca.AppConstants
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.graphics.BlurMaskFilter
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationSet
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.app.gdca.ActivityMain
import com.app.gdca.ActivityPostDetail
import com.app.gdca.R
import com.app.gdca.model.AppData
import com.app.gdca.model.FavouritePost
import com.app.gdca.model.PostData
import com.app.gdca.model.UserData
import com.app.gdca.network.APIClient
import com.app.gdca.network.ApiInterface
import com.app.gdca.util.Utils
import com.app.gdca.util.Validator
import com.app.hy.util.LibFile
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.joooonho.SelectableRoundedImageView

import github.nisrulz.screenshott.ScreenShott

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.text.SimpleDateFormat
import java.util.TimeZone

/**
 * The adapter holds ActivityMain rather than only a Context because the click handlers use its
 * members: selectedPosition, LOAD_PRODUCT_DETAIL, showRequiredSignupDialog, getConversationId and
 * getFavoritePosts.
 */
class AdapterPosting : RecyclerView.Adapter<AdapterPosting.MyViewHolder> {
    /**
     * Lateinit and set only by the three-argument constructor, which keeps the caller's list
     * reference, so changes made here to an item's favPost are seen through the caller's list too.
     */
    lateinit var alPostData: ArrayList<PostData>
    internal var activity: ActivityMain? = null
    internal var mcontext: Context? = null
    internal var appData: AppData? = null
    internal var libFile: LibFile? = null
    internal var requestOptions: RequestOptions? = null
    /**
     * Row index of the last star tap; favouritePost reads it to pick the post, so it must be set
     * before that call.
     */
    internal var selectedIndex: Int = 0
    /**
     * Replaced in the constructor by the stored current user; its systemRole decides the guest
     * behaviour in every row and its details fill the email body.
     */
    internal var loginUser = UserData()

    /**
     * Leaves every field at its default and alPostData uninitialised, so getItemCount throws
     * UninitializedPropertyAccessException until a list is assigned.
     */
    constructor()

    constructor(context: Context, activity: ActivityMain, alPostData: ArrayList<PostData>) {
        this.activity = activity
        this.alPostData = alPostData
        this.mcontext = context
        this.appData = AppData.getInstance(mcontext!!)

        this.libFile = LibFile.getInstance(mcontext!!)
        // Asserted non-null: if LibFile returns no current user, construction throws.
        loginUser = libFile?.getCurrentUser(mcontext!!)!!

        // Shared by every profile image load: cached on disk in all forms, kept out of the memory
        // cache, cropped to a circle, with a placeholder shown until the image arrives.
        this.requestOptions = RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .skipMemoryCache(true)
                .placeholder(R.drawable.icon_no_image)
                .circleCrop()
    }

    override fun getItemCount(): Int {
        return alPostData.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_posting, parent, false))
    }

    /**
     * Each row's state comes only from postData and the fields set in the constructor; the click
     * listeners below capture this postData and position.
     */
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val postData = alPostData[position]

        // -----------------------------> Reference Id
        var refId = ""
        // Case-insensitive, so "Demand" or "DEMAND" give a D prefix and every other value gives S.
        // %04d pads to at least four digits: id 42 gives "D0042", and a supply post with id 12345
        // gives "S12345".
        if (postData.demandOrSupply.equals("demand", true)) {
            refId = String.format("D%04d", postData.id)
        } else {
            refId = String.format("S%04d", postData.id)
        }
        holder.tvReferenceId.text = refId


        // -----------------------------> User
        holder.tvName.text = postData.user.userDetail.name
        // The two parts are joined with ", " whatever they hold, so an empty region still leaves
        // the separator in front of the country.
        holder.tvCountry.text = postData.user.userDetail.region + ", " + postData.user.userDetail.country
        holder.tvCompanyName.text = postData.user.userDetail.company

        // Guests see the poster's name and company blurred and the app logo instead of the
        // poster's photo.
        if(loginUser.systemRole.equals("Guest",true)){
            Utils.applyBlurMaskFilter(holder.tvName, BlurMaskFilter.Blur.NORMAL)
            Utils.applyBlurMaskFilter(holder.tvCompanyName, BlurMaskFilter.Blur.NORMAL)
            holder.ivUserImg.setImageDrawable(ContextCompat.getDrawable(mcontext!!, R.drawable.icon_logo))
        }else{
            // The image URL is the base image URL with the stored profile picture path appended.
            Glide.with(mcontext!!)
                    .asBitmap()
                    .load(AppConstants.URL_BASE_IMAGE + postData.user.userDetail.profilePicture)
                    .apply(requestOptions!!)
                    .into(holder.ivUserImg)
        }

        // -----------------------------> Call Email and Chat
        if (libFile?.userId!!.toInt() == postData.userId) {
            // The stored user id string is parsed with toInt, which throws NumberFormatException
            // if it is not a whole number; a match means the post is the viewer's own, so the
            // contact icons are tinted light gray and their click handlers below ignore taps.
            holder.ivChat.setColorFilter(ContextCompat.getColor(activity!!, R.color.color_light_gray), android.graphics.PorterDuff.Mode.SRC_IN)
            holder.ivEmail.setColorFilter(ContextCompat.getColor(activity!!, R.color.color_light_gray), android.graphics.PorterDuff.Mode.SRC_IN)
            holder.ivCall.setColorFilter(ContextCompat.getColor(activity!!, R.color.color_light_gray), android.graphics.PorterDuff.Mode.SRC_IN)
        } else {
            // Other users' posts get the dark gray tint on all three contact icons.
            holder.ivChat.setColorFilter(ContextCompat.getColor(activity!!, R.color.color_dark_gray), android.graphics.PorterDuff.Mode.SRC_IN)
            holder.ivEmail.setColorFilter(ContextCompat.getColor(activity!!, R.color.color_dark_gray), android.graphics.PorterDuff.Mode.SRC_IN)
            holder.ivCall.setColorFilter(ContextCompat.getColor(activity!!, R.color.color_dark_gray), android.graphics.PorterDuff.Mode.SRC_IN)
        }

        // -----------------------------> Favorite Post
        if (postData.favPost == null) {
            // favPost is non-null only while this post is a favourite; favouritePost sets or
            // clears it after the server accepts a change.
            holder.ivLike.setImageDrawable(ContextCompat.getDrawable(mcontext!!, R.drawable.icon_star_dark_gray))
        } else {
            holder.ivLike.setImageDrawable(ContextCompat.getDrawable(mcontext!!, R.drawable.icon_star_orange))
        }

        // -----------------------------> Demand or Supply
        holder.tvSupply.text = postData.demandOrSupply

        // -----------------------------> Status
        holder.tvStatus.text = postData.status
        // Case-insensitive match on three statuses; any other status keeps whatever text color the
        // view already had.
        if (postData.status.equals("Active", true)) {
            holder.tvStatus.setTextColor(Color.parseColor("#088100"))
        } else if (postData.status.equals("Closed", true)) {
            holder.tvStatus.setTextColor(Color.parseColor("#a90002"))
        } else if (postData.status.equals("Expired", true)) {
            holder.tvStatus.setTextColor(Color.parseColor("#4e4e4e"))
        }

        // -----------------------------> Post Description
        holder.tvDescription.text = postData.description

        // -----------------------------> Product
        if (postData.product.id == AppConstants.SMALL_DIAMOND) {
            // Product ids are compared with the AppConstants values in order; an id that matches
            // none of them leaves the image as it was.
            holder.ivProductType.setImageDrawable(ContextCompat.getDrawable(mcontext!!, R.drawable.icon_small_diamond))
        } else if (postData.product.id == AppConstants.MID_DIAMOND) {
            holder.ivProductType.setImageDrawable(ContextCompat.getDrawable(mcontext!!, R.drawable.icon_mid_diamond))
        } else if (postData.product.id == AppConstants.LARGE_DIAMOND) {
            holder.ivProductType.setImageDrawable(ContextCompat.getDrawable(mcontext!!, R.drawable.icon_large_diamond_purple))
        } else if (postData.product.id == AppConstants.CVD) {
            holder.ivProductType.setImageDrawable(ContextCompat.getDrawable(mcontext!!, R.drawable.icon_cvd))
        } else if (postData.product.id == AppConstants.CLOSEOUT) {
            holder.ivProductType.setImageDrawable(ContextCompat.getDrawable(mcontext!!, R.drawable.icon_closeout))
        } else if (postData.product.id == AppConstants.COLOR_STONE) {
            holder.ivProductType.setImageDrawable(ContextCompat.getDrawable(mcontext!!, R.drawable.icon_colored_stones))
        } else if (postData.product.id == AppConstants.JEWELLERY) {
            holder.ivProductType.setImageDrawable(ContextCompat.getDrawable(mcontext!!, R.drawable.icon_jewelery))
        } else if (postData.product.id == AppConstants.OTHER) {
            holder.ivProductType.setImageDrawable(ContextCompat.getDrawable(mcontext!!, R.drawable.icon_other))
        }
        // The tint is applied after the choice, so every product icon is drawn in colorPrimary
        // whatever colors its drawable has.
        holder.ivProductType.setColorFilter(ContextCompat.getColor(activity!!, R.color.colorPrimary), android.graphics.PorterDuff.Mode.SRC_IN)

        // -----------------------------> Post detail
        if (postData.alAttributes.size > 0) {
            // Up to four attributes fill fixed slots in list order; a post with two attributes
            // fills slots 1 and 2 and hides llAttr3 and llAttr4, and attributes past the fourth
            // are not shown.
            holder.llDetail.visibility = View.VISIBLE
            if (postData.alAttributes.size > 0) {
                holder.tvShape.text = postData.alAttributes[0].category.title
                holder.tvShapeVal.text = postData.alAttributes[0].title
                // A totalCount above zero shows a badge, e.g. 3 shows "+3"; zero or less leaves
                // the badge view as it is.
                if (postData.alAttributes[0].totalCount > 0) {
                    holder.tvCount1.visibility = View.VISIBLE
                    holder.tvCount1.text = "+" + postData.alAttributes[0].totalCount
                }
            } else {
                holder.llAttr1.visibility = View.GONE
            }

            if (postData.alAttributes.size > 1) {
                holder.tvSize.text = postData.alAttributes[1].category.title
                holder.tvSizeVal.text = postData.alAttributes[1].title
                if (postData.alAttributes[1].totalCount > 0) {
                    holder.tvCount2.visibility = View.VISIBLE
                    holder.tvCount2.text = "+" + postData.alAttributes[1].totalCount
                }
            } else {
                holder.llAttr2.visibility = View.GONE
            }

            if (postData.alAttributes.size > 2) {
                holder.tvDiamondCut.text = postData.alAttributes[2].category.title
                holder.tvDiamondCutVal.text = postData.alAttributes[2].title
                if (postData.alAttributes[2].totalCount > 0) {
                    holder.tvCount3.visibility = View.VISIBLE
                    holder.tvCount3.text = "+" + postData.alAttributes[2].totalCount
                }
            } else {
                holder.llAttr3.visibility = View.GONE
            }

            if (postData.alAttributes.size > 3) {
                holder.tvColor.text = postData.alAttributes[3].category.title
                holder.tvColorVal.text = postData.alAttributes[3].title
                if (postData.alAttributes[3].totalCount > 0) {
                    holder.tvCount4.visibility = View.VISIBLE
                    holder.tvCount4.text = "+" + postData.alAttributes[3].totalCount
                }
            } else {
                holder.llAttr4.visibility = View.GONE
            }

        } else {
            // With no attributes the whole detail block is hidden.
            holder.llDetail.visibility = View.GONE
        }

        // -----------------------------> Post Time
        try {
            // createdAt is read as a UTC timestamp in this pattern and passed on as epoch
            // milliseconds to Validator.getFormattedDate; a string in another form makes parse
            // throw, and the catch leaves tvTime unchanged.
            val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"))
            val date = inputFormat.parse(postData.createdAt)
            holder.tvTime.text = Validator.getFormattedDate(mcontext!!, date.time)

        } catch (e: Exception) {
            e.printStackTrace()
        }


        // -----------------------------> Product Type Hint
        holder.ivProductType.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Shows the product title in a tooltip below the tapped icon, white text on
                // colorPrimary; it closes on a touch outside it but not on one inside it.
                SimpleTooltip.Builder(activity!!)
                        .anchorView(view)
                        .contentView(R.layout.item_tooltip, R.id.tvProductName)
                        .textColor(Color.WHITE)
                        .backgroundColor(ContextCompat.getColor(activity!!, R.color.colorPrimary))
                        .text(postData.product.title)
                        .dismissOnOutsideTouch(true)
                        .dismissOnInsideTouch(false)
                        .gravity(Gravity.BOTTOM)
                        .animated(true)
                        .transparentOverlay(false)
                        .build()
                        .show()
            }
        })


        holder.llMain.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Stored on the activity before the detail screen starts, so the value is already
                // set when the LOAD_PRODUCT_DETAIL result comes back.
                activity!!.selectedPosition = position
                val intent = Intent(activity, ActivityPostDetail::class.java)
                // The whole post object goes into the intent under "SELECTED_POST" rather than
                // only its id.
                intent.putExtra("SELECTED_POST", postData)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // On Lollipop and later rlUserDetail is a shared element named "user_Detail";
                    // the detail screen needs a view with the same transition name for the element
                    // to animate across.
                    val options = ActivityOptions.makeSceneTransitionAnimation(activity, holder.rlUserDetail, "user_Detail")
                    if (activity != null)
                        activity!!.startActivityForResult(intent, activity!!.LOAD_PRODUCT_DETAIL, options.toBundle())
                } else {
                    if (activity != null)
                        // Older versions get a slide animation in place of the shared element
                        // transition.
                        activity!!.overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left)

                    if (activity != null)
                        activity!!.startActivityForResult(intent, activity!!.LOAD_PRODUCT_DETAIL)
                }
            }
        })


        holder.ivLike.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {

                // Both pop animations run together in one AnimationSet on the tapped star; the
                // flag true makes them share the set's interpolator.
                val inAnimation = AnimationUtils.loadAnimation(activity, R.anim.pop_in)
                val outAnimation = AnimationUtils.loadAnimation(activity, R.anim.pop_out)
                val set = AnimationSet(true)
                set.addAnimation(inAnimation)
                set.addAnimation(outAnimation)
                view.startAnimation(set)

                var updateStatus = ""
                // The new state is the opposite of favPost: null sends "add_fav" and non-null
                // sends "remove_fav". The star changes before the request goes out, and
                // favouritePost puts it back if the server rejects the change or the call fails.
                if (postData.favPost == null) {
                    updateStatus = "add_fav"
                    holder.ivLike.setImageDrawable(ContextCompat.getDrawable(mcontext!!, R.drawable.icon_star_orange))
                } else {
                    updateStatus = "remove_fav"
                    holder.ivLike.setImageDrawable(ContextCompat.getDrawable(mcontext!!, R.drawable.icon_star_gray))
                }

                // selectedIndex is shared by all rows. favouritePost takes the post at it when it
                // sends the request.
                selectedIndex = position
                favouritePost(updateStatus, holder.ivLike)
            }
        })

        holder.ivCall.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Taps on own posts do nothing; guests get the sign-up dialog instead of a call.
                if (libFile?.userId!!.toInt() != postData.userId) {
                    if (loginUser.systemRole.equals("Guest", true)) {
                        activity!!.showRequiredSignupDialog()
                    } else {
                        // Dials the phone number held in the poster's user details.
                        Utils.loadCall(activity!!, postData.user.userDetail.phone)
                    }
                }

            }
        })


        holder.ivEmail.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (libFile?.userId!!.toInt() != postData.userId) {
                    if (loginUser.systemRole.equals("Guest", true)) {
                        activity!!.showRequiredSignupDialog()
                    } else {
                        // The body is the viewer's name, company, email and phone on separate
                        // lines, a blank line, then the post description; that text and the
                        // poster's name fill the two slots of txt_email_text.
                        var strEmailText = ""
                        strEmailText = loginUser.name + "\n"
                        strEmailText = strEmailText + loginUser.company + "\n"
                        strEmailText = strEmailText + loginUser.email + "\n"
                        strEmailText = strEmailText + loginUser.phone + "\n\n"
                        strEmailText = strEmailText + postData.description
                        strEmailText = String.format(mcontext!!.getString(R.string.txt_email_text), postData.user.userDetail.name, strEmailText)


                        // A screenshot of the whole row is saved to the Pictures folder under a
                        // fixed file name and attached by its file URI to an email addressed to
                        // the poster.
                        val bitmap = ScreenShott.getInstance().takeScreenShotOfView(holder.llRoot)
                        val file = ScreenShott.getInstance().saveScreenshotToPicturesFolder(mcontext!!, bitmap, "my_screenshot_filename")
                        Utils.loadEmail(activity!!, postData.user.email, mcontext!!.getString(R.string.txt_email_subject), strEmailText, Uri.fromFile(file))
                    }
                }

            }
        })


        holder.ivChat.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (libFile?.userId!!.toInt() != postData.userId) {
                    // Unlike call and email, the chat icon animates before the guest check, so
                    // guests see the pop as well; own posts get neither.
                    val inAnimation = AnimationUtils.loadAnimation(activity, R.anim.pop_in)
                    val outAnimation = AnimationUtils.loadAnimation(activity, R.anim.pop_out)
                    val set = AnimationSet(true)
                    set.addAnimation(inAnimation)
                    set.addAnimation(outAnimation)
                    view.startAnimation(set)

                    if (loginUser.systemRole.equals("Guest", true)) {
                        activity!!.showRequiredSignupDialog()
                    } else {
                        // Hands the poster's user to the activity, which looks up the
                        // conversation.
                        activity!!.getConversationId(postData.user)
                    }
                }

            }
        })

    }


    /**
     * Inner class so init can read the adapter's appData for fonts; the views are looked up once,
     * when the holder is created.
     */
    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivUserImg: SelectableRoundedImageView
        val tvName: TextView
        val tvReferenceId: TextView
        val tvCompanyName: TextView
        val tvCountry: TextView
        val tvTime: TextView
        val tvStatus: TextView
        val tvSupply: TextView
        val tvDescription: TextView
        val llMain: LinearLayout
        val llDetail: LinearLayout
        val llAttr1: LinearLayout
        val llAttr2: LinearLayout
        val llAttr3: LinearLayout
        val llAttr4: LinearLayout
        val llRoot: LinearLayout
        val rlUserDetail: RelativeLayout

        val ivProductType: ImageView
        val ivLike: ImageView
        val ivChat: ImageView
        val ivCall: ImageView
        val ivEmail: ImageView

        // For header: attr
        val tvShape: TextView
        val tvSize: TextView
        val tvDiamondCut: TextView
        val tvColor: TextView

        // For post: attr
        val tvShapeVal: TextView
        val tvSizeVal: TextView
        val tvDiamondCutVal: TextView
        val tvColorVal: TextView
        val tvCount1: TextView
        val tvCount2: TextView
        val tvCount3: TextView
        val tvCount4: TextView

        init {
            llRoot = itemView.findViewById(R.id.llRoot)
            llMain = itemView.findViewById(R.id.llMain)
            llDetail = itemView.findViewById(R.id.llDetail)
            llAttr1 = itemView.findViewById(R.id.llAttr1)
            llAttr2 = itemView.findViewById(R.id.llAttr2)
            llAttr3 = itemView.findViewById(R.id.llAttr3)
            llAttr4 = itemView.findViewById(R.id.llAttr4)
            rlUserDetail = itemView.findViewById(R.id.rlUserDetail)

            ivUserImg = itemView.findViewById(R.id.ivUserImg)
            tvName = itemView.findViewById(R.id.tvName)
            tvReferenceId = itemView.findViewById(R.id.tvReferenceId)
            // appData?. passes null when appData is unset, as after the no-arg constructor, and
            // TextView then uses its default typeface.
            tvReferenceId.setTypeface(appData?.getFontRegular())
            tvName.setTypeface(appData?.getFontRegular())
            tvTime = itemView.findViewById(R.id.tvTime)
            tvTime.setTypeface(appData?.getFontRegular())
            tvCompanyName = itemView.findViewById(R.id.tvCompanyName)
            tvCompanyName.setTypeface(appData?.getFontRegular())
            tvCountry = itemView.findViewById(R.id.tvCountry)
            tvCountry.setTypeface(appData?.getFontRegular())
            ivProductType = itemView.findViewById(R.id.ivProductType)

            tvShape = itemView.findViewById(R.id.tvShape)
            tvShape.setTypeface(appData?.getFontRegular())
            tvSize = itemView.findViewById(R.id.tvSize)
            tvSize.setTypeface(appData?.getFontRegular())
            tvDiamondCut = itemView.findViewById(R.id.tvDiamondCut)
            tvDiamondCut.setTypeface(appData?.getFontRegular())
            tvColor = itemView.findViewById(R.id.tvColor)
            tvColor.setTypeface(appData?.getFontRegular())

            tvShapeVal = itemView.findViewById(R.id.tvShapeVal)
            tvShapeVal.setTypeface(appData?.getFontRegular())
            tvSizeVal = itemView.findViewById(R.id.tvSizeVal)
            tvSizeVal.setTypeface(appData?.getFontRegular())
            tvDiamondCutVal = itemView.findViewById(R.id.tvDiamondCutVal)
            tvDiamondCutVal.setTypeface(appData?.getFontRegular())
            tvColorVal = itemView.findViewById(R.id.tvColorVal)
            tvColorVal.setTypeface(appData?.getFontRegular())

            tvCount1 = itemView.findViewById(R.id.tvCount1)
            tvCount1.setTypeface(appData?.getFontRegular())

            tvCount2 = itemView.findViewById(R.id.tvCount2)
            tvCount2.setTypeface(appData?.getFontRegular())

            tvCount3 = itemView.findViewById(R.id.tvCount3)
            tvCount3.setTypeface(appData?.getFontRegular())

            tvCount4 = itemView.findViewById(R.id.tvCount4)
            tvCount4.setTypeface(appData?.getFontRegular())

            tvDescription = itemView.findViewById(R.id.tvDescription)
            tvDescription.setTypeface(appData?.getFontRegular())
            ivLike = itemView.findViewById(R.id.ivLike)
            ivChat = itemView.findViewById(R.id.ivChat)
            ivCall = itemView.findViewById(R.id.ivCall)
            ivEmail = itemView.findViewById(R.id.ivEmail)
            tvStatus = itemView.findViewById(R.id.tvStatus)
            // Status and supply labels use the medium font; the other text views use the regular
            // one.
            tvStatus.setTypeface(appData?.getFontMedium())
            tvSupply = itemView.findViewById(R.id.tvSupply)
            tvSupply.setTypeface(appData?.getFontMedium())
        }
    }

    /**
     * Sends one favourite change for the post at selectedIndex; updateStatus is "add_fav" or
     * "remove_fav" as chosen by the star's click handler, and ivLike is the star to restore if the
     * change does not go through.
     */
    private fun favouritePost(updateStatus: String, ivLike: ImageView) {
        val apiService = APIClient.getClient().create(ApiInterface::class.java)

        // The stored token is sent as a Bearer token with the user id and the post id.
        // The post is taken now, so a tap on another row before the answer does not redirect it.
        val postData = alPostData[selectedIndex]
        // The network call runs on the io scheduler and both callbacks on the main thread, so they
        // can change views directly; userId goes through !! and throws if LibFile has none.
        apiService.favouritePost("Bearer " + libFile?.token, libFile?.userId!!, postData.id.toString(), updateStatus)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { result ->
                            Log.v("IDM", "ADD FAVOURITE RESPONSE : " + result.toString())

                            // The reply body carries its own status_code; only 200 or 204 count as
                            // accepted, and any other value is handled as a rejection even though
                            // the call itself succeeded.
                            if(result.get("status_code").asInt == 200 || result.get("status_code").asInt == 204){
                                if (updateStatus.equals("remove_fav")) {
                                    postData.favPost = null
                                } else {
                                    val gson = Gson()
                                    // On add, the reply's favouriteInformation object is parsed
                                    // into a FavouritePost and stored on the post, which is what
                                    // makes the star orange on the next bind.
                                    val favoritePost: FavouritePost = gson.fromJson(result.get("favouriteInformation").asJsonObject.toString(), object : TypeToken<FavouritePost>() {}.type)
                                    postData.favPost = favoritePost
                                }
                                // The activity reloads favourite posts with the arguments 0, 100
                                // and true, then notifyDataSetChanged rebinds every row from the
                                // updated data.
                                activity!!.getFavoritePosts(0, 100, true)
                                notifyDataSetChanged()
                            }
                            else{
                                // Request rejected: restore the star to the stored state
                                if (postData.favPost == null) {
                                    ivLike.setImageDrawable(ContextCompat.getDrawable(mcontext!!, R.drawable.icon_star_gray))
                                } else {
                                    ivLike.setImageDrawable(ContextCompat.getDrawable(mcontext!!, R.drawable.icon_star_orange))
                                }
                            }
                        }
                ) { error ->
                    if (postData.favPost == null) {
                        // A failed call, or an exception thrown in the success handler, lands
                        // here; the star is set from whatever favPost holds at this point.
                        ivLike.setImageDrawable(ContextCompat.getDrawable(mcontext!!, R.drawable.icon_star_gray))
                    } else {
                        ivLike.setImageDrawable(ContextCompat.getDrawable(mcontext!!, R.drawable.icon_star_orange))
                    }
                    error.printStackTrace()
                    Log.v("IDM", "ADD FAVOURITE RESPONSE FAILED : " + error.localizedMessage)
                }
    }

    /**
     * Returning the position makes each row its own view type, so RecyclerView reuses a holder
     * only for the same position and creates one holder for each distinct position shown.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }
}
