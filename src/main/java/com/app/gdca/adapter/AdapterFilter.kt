/*
 * Binds a list of demand and supply posts to RecyclerView rows and wires up each row's actions:
 * opening the detail screen, starring a post, and calling, emailing or chatting with its author.
 * The three-argument constructor takes the list and the hosting ActivityMain, and reads the
 * AppData, LibFile and current user that later binds and clicks depend on. onBindViewHolder fills
 * a MyViewHolder from one PostData and attaches click listeners that capture that post and its
 * position. A star tap flips the icon at once and calls favouritePost, which sends the change on
 * an IO thread; on success it updates the post's favPost and rebinds every row, and otherwise it
 * restores the icon. The other actions are handed to ActivityMain or Utils, and guests get a
 * sign-up dialog instead.
 */
package com.app.gdca.adapter

import com.app.gdca.AppConstants
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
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
 * Only the three-argument constructor prepares the adapter. After the empty constructor,
 * alPostData is uninitialized and the other fields are null, so getItemCount or any bind would
 * throw.
 */
class AdapterFilter : RecyclerView.Adapter<AdapterFilter.MyViewHolder> {
    internal var mcontext: Context? = null
    internal var appData: AppData? = null
    internal var libFile: LibFile? = null
    /**
     * Glide options for avatars: results are cached on disk only, not in memory, an image
     * placeholder is shown while loading, and the picture is cropped to a circle.
     */
    internal var requestOptions: RequestOptions? = null
    internal var activity: ActivityMain? = null
    lateinit var alPostData: ArrayList<PostData>
    /**
     * Written by the star listener just before favouritePost runs, and read there to choose which
     * post the request is for.
     */
    internal var selectedIndex:Int=0
    /**
     * The signed-in user from LibFile. Its systemRole, compared without regard to case against
     * "Guest", decides whether names are blurred and whether actions open the sign-up dialog.
     */
    internal var loginUser: UserData = UserData()

    constructor()

    constructor(context: Context, activity:ActivityMain, alPostData: ArrayList<PostData>) {
        this.activity = activity
        this.alPostData = alPostData;
        mcontext =  context;
        appData = AppData.getInstance(mcontext!!);
        libFile =  LibFile.getInstance(mcontext!!)
        // The `!!` makes construction fail if LibFile returns no current user, so every later
        // guest check can read loginUser directly.
        loginUser =  libFile?.getCurrentUser(mcontext!!)!!
        requestOptions = RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .skipMemoryCache(true)
                .placeholder(R.drawable.icon_no_image)
                .circleCrop();
    }

    override fun getItemCount(): Int {
        return alPostData.size;
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdapterFilter.MyViewHolder {
        val v= LayoutInflater.from(parent?.context)
                .inflate(R.layout.item_posting, parent, false)
        return MyViewHolder(v);
    }

    /**
     * Each position is its own view type, and RecyclerView only reuses a holder for rows of the
     * same type. A holder is therefore rebound only to its own position. The bind code shows count
     * labels and hides attribute slots without ever resetting them, and that works because of this
     * rule.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun onBindViewHolder(holder: AdapterFilter.MyViewHolder, position: Int) {

        // The post is read by index on each bind. The listeners set up below capture this object
        // and this position, not the holder's current adapter position.
        var item: PostData? = alPostData.get(position)
        val referenceNumber: String?

        if (item?.demandOrSupply.equals("demand", true)) {
            // Reference numbers are a D or S prefix plus the id zero-padded to four digits: id 7
            // gives "D0007", and id 12345 gives "D12345". Any demandOrSupply other than "demand"
            // (ignoring case) gets the S prefix.
            referenceNumber = String.format("D%04d", item?.id)
        }else{
            referenceNumber = String.format("S%04d", item?.id)
        }

        holder.tvReferenceId.setText(referenceNumber)
        holder.tvName.setText(item?.user?.userDetail?.name)
        // Region and country are joined with a comma. With Kotlin's nullable string plus, a
        // missing part appears as the text "null".
        holder.tvCountry.setText(item?.user?.userDetail?.region+", "+item?.user?.userDetail?.country)
        holder.tvCompanyName.setText(item?.user?.userDetail?.company)

        // Guests see the name and company blurred and the app logo instead of the profile picture,
        // so no image request is made.
        if (loginUser.systemRole.equals("Guest", true)) {
            Utils.applyBlurMaskFilter(holder.tvName, BlurMaskFilter.Blur.NORMAL)
            Utils.applyBlurMaskFilter(holder.tvCompanyName, BlurMaskFilter.Blur.NORMAL)
            holder.ivUserImg.setImageDrawable(ContextCompat.getDrawable(mcontext!!, R.drawable.icon_logo))
        }else{
            Glide.with(mcontext!!)
                    .asBitmap()
                    .load(AppConstants.URL_BASE_IMAGE + item?.user?.userDetail?.profilePicture)
                    .apply(requestOptions!!)
                    .into(holder.ivUserImg)
        }

        // A post owned by the signed-in user gets light-gray contact icons, and its call, email
        // and chat listeners below do nothing. Other users' posts get dark-gray icons. The stored
        // user id is a string and is parsed with toInt for this comparison.
        if (libFile?.userId!!.toInt() == item?.userId) {
            holder.ivChat.setColorFilter(ContextCompat.getColor(activity!!, R.color.color_light_gray), android.graphics.PorterDuff.Mode.SRC_IN);
            holder.ivEmail.setColorFilter(ContextCompat.getColor(activity!!, R.color.color_light_gray), android.graphics.PorterDuff.Mode.SRC_IN);
            holder.ivCall.setColorFilter(ContextCompat.getColor(activity!!, R.color.color_light_gray), android.graphics.PorterDuff.Mode.SRC_IN);
        }else{
            holder.ivChat.setColorFilter(ContextCompat.getColor(activity!!, R.color.color_dark_gray), android.graphics.PorterDuff.Mode.SRC_IN);
            holder.ivEmail.setColorFilter(ContextCompat.getColor(activity!!, R.color.color_dark_gray), android.graphics.PorterDuff.Mode.SRC_IN);
            holder.ivCall.setColorFilter(ContextCompat.getColor(activity!!, R.color.color_dark_gray), android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // The star reflects only whether favPost is set: gray when null, orange otherwise. The
        // star listener and favouritePost use the same rule.
        if (item?.favPost == null) {
            holder.ivLike.setImageDrawable(ContextCompat.getDrawable(mcontext!!, R.drawable.icon_star_gray))
        } else {
            holder.ivLike.setImageDrawable(ContextCompat.getDrawable(mcontext!!, R.drawable.icon_star_orange))
        }

        holder.tvSupply.setText(item?.demandOrSupply)
        holder.tvStatus.setText(item?.status)

        // Status colors are matched without regard to case. Any other status leaves the text color
        // the view already had.
        if (item?.status.equals("Active", true)) {
            holder.tvStatus.setTextColor(Color.parseColor("#088100"))
        } else if (item?.status.equals("Closed", true)) {
            holder.tvStatus.setTextColor(Color.parseColor("#a90002"))
        } else if (item?.status.equals("Expired", true)) {
            holder.tvStatus.setTextColor(Color.parseColor("#4e4e4e"))
        }

        holder.tvDescription.setText(item?.description)

        // The product id picks one of eight icons. An unmatched id keeps the previous drawable.
        // The tint below is applied in every case.
        if (item?.product?.id == AppConstants.SMALL_DIAMOND) {
            holder.ivProductType.setImageDrawable(ContextCompat.getDrawable(mcontext!!,
                    R.drawable.icon_small_diamond))
        } else if (item?.product?.id == AppConstants.MID_DIAMOND) {
            holder.ivProductType.setImageDrawable(ContextCompat.getDrawable(mcontext!!,
                    R.drawable.icon_mid_diamond))
        } else if (item?.product?.id == AppConstants.LARGE_DIAMOND) {
            holder.ivProductType.setImageDrawable(ContextCompat.getDrawable(mcontext!!,
                    R.drawable.icon_large_diamond_purple))
        } else if (item?.product?.id == AppConstants.CVD) {
            holder.ivProductType.setImageDrawable(ContextCompat.getDrawable(mcontext!!,
                    R.drawable.icon_cvd))
        } else if (item?.product?.id == AppConstants.CLOSEOUT) {
            holder.ivProductType.setImageDrawable(ContextCompat.getDrawable(mcontext!!,
                    R.drawable.icon_closeout))
        } else if (item?.product?.id == AppConstants.COLOR_STONE) {
            holder.ivProductType.setImageDrawable(ContextCompat.getDrawable(mcontext!!,
                    R.drawable.icon_colored_stones))
        } else if (item?.product?.id == AppConstants.JEWELLERY) {
            holder.ivProductType.setImageDrawable(ContextCompat.getDrawable(mcontext!!,
                    R.drawable.icon_jewelery))
        } else if (item?.product?.id == AppConstants.OTHER) {
            holder.ivProductType.setImageDrawable(ContextCompat.getDrawable(mcontext!!,
                    R.drawable.icon_other))
        }

        holder.ivProductType.setColorFilter(ContextCompat.getColor(activity!!, R.color.colorPrimary), android.graphics.PorterDuff.Mode.SRC_IN);

        // alAttributes must not be null here, since `!!` throws otherwise. At most four attributes
        // are shown, one per slot. For example, a post with two attributes fills slots one and two
        // and hides llAttr3 and llAttr4, and an empty list hides the whole detail block.
        if (item?.alAttributes?.size!! > 0) {
            holder.llDetail.visibility = View.VISIBLE

            if (item?.alAttributes?.size!! > 0) {
                holder.tvShape.text = item?.alAttributes?.get(0)?.category?.title
                holder.tvShapeVal.text = item?.alAttributes?.get(0)?.title

                // A positive totalCount shows as a badge such as "+3". Zero or less leaves the
                // badge as it was. totalCount must be non-null because of the `!!`.
                if(item?.alAttributes?.get(0)?.totalCount!!>0){
                    holder.tvCount1.visibility = View.VISIBLE
                    holder.tvCount1.text = "+"+item?.alAttributes?.get(0)?.totalCount
                }
            } else {
                holder.llAttr1.visibility = View.GONE
            }
            if (item?.alAttributes?.size!! > 1) {
                holder.tvSize.text = item?.alAttributes?.get(1)?.category?.title
                holder.tvSizeVal.text = item?.alAttributes?.get(1)?.title

                if(item?.alAttributes?.get(1)?.totalCount!!>0){
                    holder.tvCount2.visibility = View.VISIBLE
                    holder.tvCount2.text = "+"+item?.alAttributes?.get(1)?.totalCount
                }
            } else {
                holder.llAttr2.visibility = View.GONE
            }
            if (item?.alAttributes?.size!! > 2) {
                holder.tvDiamondCut.text = item?.alAttributes?.get(2)?.category?.title
                holder.tvDiamondCutVal.text = item?.alAttributes?.get(2)?.title
                if(item?.alAttributes?.get(2)?.totalCount!!>0){
                    holder.tvCount3.visibility = View.VISIBLE
                    holder.tvCount3.setText("+"+item?.alAttributes?.get(2)?.totalCount)
                }
            } else {
                holder.llAttr3.visibility = View.GONE
            }

            if (item?.alAttributes?.size!! > 3) {
                holder.tvColor.setText(item?.alAttributes?.get(3)?.category?.title)
                holder.tvColorVal.setText(item?.alAttributes?.get(3)?.title)
                if(item?.alAttributes?.get(3)?.totalCount!!>0){
                    holder.tvCount4.visibility = View.VISIBLE
                    holder.tvCount4.setText("+"+item?.alAttributes?.get(3)?.totalCount)
                }
            } else {
                holder.llAttr4.visibility = View.GONE
            }
        } else {
            holder.llDetail.visibility = View.GONE
        }

        try {
            // createdAt is read as "yyyy-MM-dd HH:mm:ss" in UTC and turned into epoch milliseconds
            // for Validator.getFormattedDate. A null or badly formed value throws inside the try,
            // and tvTime then keeps whatever text it had.
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")
            val date = simpleDateFormat.parse(item?.createdAt)
            val timeInMilliseconds = date.getTime()
            holder.tvTime.setText(Validator.getFormattedDate(mcontext!!,timeInMilliseconds))
        }catch (e: Exception){
            e.printStackTrace()
        }

        holder.ivProductType.setOnClickListener({
            v->
            var simpleTooltip: SimpleTooltip

            // The tooltip is anchored under the tapped icon and shows the product title. A touch
            // outside closes it, but a touch on the tooltip itself does not.
            simpleTooltip = SimpleTooltip.Builder(activity!!)
                    .anchorView(v)
                    .contentView(R.layout.item_tooltip, R.id.tvProductName)
                    .textColor(Color.WHITE)
                    .backgroundColor(ContextCompat.getColor(activity!!, R.color.colorPrimary))
                    .text(item?.product?.title)
                    .dismissOnOutsideTouch(true)
                    .dismissOnInsideTouch(false)
                    .gravity(Gravity.BOTTOM)
                    .animated(true)
                    .transparentOverlay(false)
                    .build()

            simpleTooltip?.show()
        })

        // The tapped position is stored on ActivityMain before launch, so the activity knows which
        // row the detail screen's result belongs to.
        holder.llMain.setOnClickListener({
            v->
            activity!!.selectedPosition = position

            val intent = Intent(activity, ActivityPostDetail::class.java)
            // The whole PostData goes to ActivityPostDetail under the "SELECTED_POST" key.
            intent.putExtra("SELECTED_POST", item);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // On Lollipop and later, rlUserDetail becomes a shared element named
                // "user_Detail". The target screen needs a view with the same transition name for
                // the animation to connect.
                var options = ActivityOptions.makeSceneTransitionAnimation(activity, holder.rlUserDetail, "user_Detail")
                if(activity!=null) {
                    // Started for a result with LOAD_PRODUCT_DETAIL, so the outcome returns to
                    // ActivityMain's result handling with that request code.
                    activity?.startActivityForResult(intent, activity!!.LOAD_PRODUCT_DETAIL, options.toBundle())
                }
            }else{
                if(activity!=null){
                    // Older versions get a right-to-left slide pair instead of the shared-element
                    // transition.
                    activity!!.overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left)
                }
                if(activity!=null) {
                    activity?.startActivityForResult(intent, activity!!.LOAD_PRODUCT_DETAIL);
                }
            }
        })

        holder.ivLike.setOnClickListener({
            v->
            var status:String? = null
            // Both pop animations go into one AnimationSet that shares its interpolator and is run
            // on the tapped icon.
            val inAnimation = AnimationUtils.loadAnimation(activity, R.anim.pop_in)
            val outAnimation = AnimationUtils.loadAnimation(activity, R.anim.pop_out)
            val aniSet = AnimationSet(true)

            aniSet.addAnimation(inAnimation)
            aniSet.addAnimation(outAnimation)
            v.startAnimation(aniSet)

            // The action is chosen from the post's current favPost, and the star flips at once
            // without waiting for the server. item.favPost itself changes only after favouritePost
            // receives a successful answer.
            if (item?.favPost == null) {
                status = "add_fav"
                holder.ivLike.setImageDrawable(ContextCompat.getDrawable(mcontext!!, R.drawable.icon_star_orange))
            } else {
                status = "remove_fav"
                holder.ivLike.setImageDrawable(ContextCompat.getDrawable(mcontext!!, R.drawable.icon_star_gray))
            }
            // favouritePost takes the post at this index when it sends the request.
            selectedIndex = position
            favouritePost(status, holder.ivLike)
        })

        holder.ivCall.setOnClickListener({
            v->
            if (libFile?.userId!!.toInt() == item?.userId) {
            }else{
                // Guests get the sign-up dialog. Other users dial the number from the post owner's
                // userDetail, and that detail must be present because of the `!!`.
                if (loginUser.systemRole.equals("Guest", true)) {
                    activity!!.showRequiredSignupDialog()
                }else{
                    Utils.loadCall(activity!!, item!!.user.userDetail.phone)
                }
            }
        })

        holder.ivEmail.setOnClickListener({
            v->

            if (libFile?.userId!!.toInt() == item?.userId) {
            }else {
                if (loginUser.systemRole.equals("Guest", true)) {
                    activity!!.showRequiredSignupDialog()
                } else {
                    // The mail body lists the signed-in user's name, company, email and phone on
                    // separate lines, then a blank line and the post description. It is then
                    // placed into the txt_email_text string, with the poster's name as the first
                    // argument and this block as the second.
                    var message = loginUser.name + "\n"
                    message = message + loginUser.company + "\n"
                    message = message + loginUser.email + "\n"
                    message = message + loginUser.phone + "\n\n"
                    message = message + item?.description

                    message = String.format(mcontext!!.getString(R.string.txt_email_text), item?.user?.userDetail?.name, message)
                    // A screenshot of the whole row is saved to the Pictures folder under a fixed
                    // name. Its file Uri is passed to Utils.loadEmail as the attachment, together
                    // with the poster's email and the fixed subject.
                    val bitmap:Bitmap = ScreenShott.getInstance().takeScreenShotOfView(holder.llRoot);
                    val file = ScreenShott.getInstance().saveScreenshotToPicturesFolder(mcontext!!, bitmap, "my_screenshot_filename")

                    val uri  = Uri.fromFile(file);
                    Utils.loadEmail(activity!!, item!!.user.email, mcontext!!.getString(R.string.txt_email_subject), message, uri)
                }
            }
        })

        holder.ivChat.setOnClickListener({
            v->
            if (libFile?.userId!!.toInt() == item?.userId) {
            }else {
                val inAnimation = AnimationUtils.loadAnimation(activity, R.anim.pop_in)
                val outAnimation = AnimationUtils.loadAnimation(activity, R.anim.pop_out)
                val aniSet = AnimationSet(true)

                aniSet.addAnimation(inAnimation)
                aniSet.addAnimation(outAnimation)
                v.startAnimation(aniSet)

                // The pop animation runs for every user who is not the owner, guests included.
                // Only non-guests go on to ActivityMain.getConversationId with the post's user.
                if (loginUser.systemRole.equals("Guest", true)) {
                    activity!!.showRequiredSignupDialog()
                } else {
                    activity!!.getConversationId(item?.user!!)
                }
            }
        })
    }

    /**
     * Sends an add or remove request for the post at selectedIndex and reconciles the star with
     * the answer. updateStatus is either "add_fav" or "remove_fav" as set by the star listener,
     * and it must be non-null because of the `!!`.
     */
    private fun favouritePost(updateStatus: String?, ivLike: ImageView) {
        val apiService = APIClient.getClient().create(ApiInterface::class.java)
        // The post is taken now, so a tap on another row before the answer does not redirect it.
        val postData = alPostData.get(selectedIndex)
        // The token goes in as a Bearer authorization value, followed by the user id, the post id
        // as a string and the action.
        var req = apiService.favouritePost("Bearer "+libFile?.token, libFile?.userId!!, postData?.id.toString(), updateStatus!!)
        // The request runs on an IO thread, and both callbacks are delivered on the main thread,
        // so they can change views and call notifyDataSetChanged.
        req.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(
                        { result ->  Log.v("IDM", "ADD FAVOURITE RESPONSE : "+result.toString())

                            // Only status codes 200 and 204 count as success. Any other code, like
                            // a thrown error, falls through to restoring the star from the
                            // unchanged favPost.
                            if (result.get("status_code").asInt == 200 || result.get("status_code").asInt == 204) {
                                // For a removal, clearing favPost is enough. For an addition, the
                                // server's favouriteInformation object is parsed with Gson into a
                                // FavouritePost, which then marks the post as starred.
                                if(updateStatus == "remove_fav") {
                                    postData?.favPost = null
                                }else{
                                    var gson: Gson = Gson()
                                    var favPost = gson.fromJson<FavouritePost>(result.get("favouriteInformation").asJsonObject.toString(),
                                            object : TypeToken<FavouritePost>() {
                                            }.type)

                                    postData?.favPost = favPost
                                }
                                // ActivityMain reloads its favorites from offset 0 with a page
                                // size of 100. Every row is then rebound, so each star again
                                // follows its post's favPost.
                                activity!!.getFavoritePosts(0, 100, true)
                                notifyDataSetChanged()
                            }else{

                                // The optimistic flip is undone by deriving the icon again from
                                // favPost, which was not changed on this path.
                                if(postData?.favPost == null){
                                    ivLike.setImageDrawable(ContextCompat.getDrawable(mcontext!!,R.drawable.icon_star_gray))
                                }else{
                                    ivLike.setImageDrawable(ContextCompat.getDrawable(mcontext!!,R.drawable.icon_star_orange))
                                }
                            }
                        },
                        { error ->
                            if(postData?.favPost == null){
                                // A network or parsing error restores the star the same way as a
                                // rejected status code, then logs the failure.
                                ivLike.setImageDrawable(ContextCompat.getDrawable(mcontext!!,R.drawable.icon_star_gray))
                            }else{
                                ivLike.setImageDrawable(ContextCompat.getDrawable(mcontext!!,R.drawable.icon_star_orange))
                            }
                            error.printStackTrace()
                            Log.v("IDM", "ADD FAVOURITE RESPONSE FAILED : "+error.localizedMessage)
                        }
                )
    }

    /**
     * Holds the row's views, looked up once when the holder is created. Because it is an inner
     * class, it reads the adapter's appData for fonts.
     */
    inner class MyViewHolder : RecyclerView.ViewHolder {
        internal var llRoot: LinearLayout

        internal var llMain: LinearLayout
        internal var llDetail: LinearLayout
        internal var llAttr1: LinearLayout
        internal var llAttr2: LinearLayout
        internal var llAttr3: LinearLayout
        internal var llAttr4: LinearLayout
        internal var rlUserDetail: RelativeLayout
        internal var ivUserImg: SelectableRoundedImageView
        internal var ivProductType: ImageView
        internal var ivLike: ImageView
        internal var ivChat: ImageView
        internal var ivCall: ImageView
        internal var ivEmail: ImageView
        internal  var tvReferenceId: TextView
        internal  var tvName: TextView
        internal  var tvTime: TextView
        internal  var tvCompanyName: TextView
        internal  var tvCountry: TextView
        internal  var tvShape: TextView
        internal  var tvSize: TextView
        internal  var tvDiamondCut: TextView
        internal  var tvColor: TextView
        internal  var tvShapeVal: TextView
        internal  var tvSizeVal: TextView
        internal  var tvDiamondCutVal: TextView
        internal  var tvColorVal: TextView
        internal  var tvCount1: TextView
        internal  var tvCount2: TextView
        internal  var tvCount3: TextView
        internal  var tvCount4: TextView
        internal  var tvSupply: TextView
        internal  var tvStatus: TextView
        internal  var tvDescription: TextView

        /**
         * The IDs must exist in item_posting, because each findViewById result is stored in a
         * non-null property.
         */
        constructor(view: View) : super(view) {

            llRoot = view.findViewById(R.id.llRoot)
            llMain = view.findViewById(R.id.llMain)
            llDetail = view.findViewById(R.id.llDetail)
            llAttr1 = view.findViewById(R.id.llAttr1)
            llAttr2 = view.findViewById(R.id.llAttr2)
            llAttr3 = view.findViewById(R.id.llAttr3)
            llAttr4 = view.findViewById(R.id.llAttr4)

            rlUserDetail = view.findViewById(R.id.rlUserDetail)
            ivUserImg = view.findViewById(R.id.ivUserImg)
            ivProductType = view.findViewById(R.id.ivProductType)
            ivChat = view.findViewById(R.id.ivChat)
            ivEmail = view.findViewById(R.id.ivEmail)
            ivCall = view.findViewById(R.id.ivCall)
            ivLike = view.findViewById(R.id.ivLike)

            tvReferenceId = view.findViewById(R.id.tvReferenceId)
            tvName = view.findViewById(R.id.tvName)
            tvTime = view.findViewById(R.id.tvTime)
            tvCompanyName = view.findViewById(R.id.tvCompanyName)
            tvCountry = view.findViewById(R.id.tvCountry)
            tvShape = view.findViewById(R.id.tvShape)
            tvSize = view.findViewById(R.id.tvSize)
            tvDiamondCut = view.findViewById(R.id.tvDiamondCut)
            tvColor = view.findViewById(R.id.tvColor)
            tvShapeVal = view.findViewById(R.id.tvShapeVal)
            tvSizeVal = view.findViewById(R.id.tvSizeVal)
            tvDiamondCutVal = view.findViewById(R.id.tvDiamondCutVal)
            tvColorVal = view.findViewById(R.id.tvColorVal)
            tvCount1 = view.findViewById(R.id.tvCount1)
            tvCount2 = view.findViewById(R.id.tvCount2)
            tvCount3 = view.findViewById(R.id.tvCount3)
            tvCount4 = view.findViewById(R.id.tvCount4)
            tvDescription = view.findViewById(R.id.tvDescription)
            tvStatus = view.findViewById(R.id.tvStatus)
            tvSupply = view.findViewById(R.id.tvSupply)

            // Most labels get the regular font. If appData is null, the default typeface is used.
            tvReferenceId.setTypeface(appData?.fontRegular)
            tvName.setTypeface(appData?.fontRegular)
            tvTime.setTypeface(appData?.fontRegular)
            tvCompanyName.setTypeface(appData?.fontRegular)
            tvCountry.setTypeface(appData?.fontRegular)
            tvShape.setTypeface(appData?.fontRegular)
            tvSize.setTypeface(appData?.fontRegular)
            tvDiamondCut.setTypeface(appData?.fontRegular)
            tvColor.setTypeface(appData?.fontRegular)
            tvShapeVal.setTypeface(appData?.fontRegular)
            tvSizeVal.setTypeface(appData?.fontRegular)
            tvDiamondCutVal.setTypeface(appData?.fontRegular)
            tvColorVal.setTypeface(appData?.fontRegular)
            tvCount1.setTypeface(appData?.fontRegular)
            tvCount2.setTypeface(appData?.fontRegular)
            tvCount3.setTypeface(appData?.fontRegular)
            tvCount4.setTypeface(appData?.fontRegular)
            tvDescription.setTypeface(appData?.fontRegular)
            // The status and supply labels use the medium font to stand out from the other labels.
            tvStatus.setTypeface(appData?.fontMedium)
            tvSupply.setTypeface(appData?.fontMedium)
        }
    }
}
