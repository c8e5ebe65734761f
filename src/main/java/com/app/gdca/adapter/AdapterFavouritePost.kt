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

class AdapterFavouritePost : RecyclerView.Adapter<AdapterFavouritePost.MyViewHolder> {

    lateinit var alPostData: ArrayList<PostData>
    internal var activity: ActivityMain? = null
    internal var mcontext: Context? = null
    internal var loginUser: UserData = UserData()
    internal var requestOptions: RequestOptions? = null
    internal var appData: AppData? = null
    internal var libFile: LibFile? = null
    internal var selectedIndex: Int = 0

    constructor() {}

    /**
     * Keeps the caller's list itself, so removals made in favouritePost also change the list the
     * caller holds; appData and libFile come from their getInstance calls on the given context.
     */
    constructor(context: Context, activity: ActivityMain, alPostData: ArrayList<PostData>) {
        this.activity = activity
        this.alPostData = alPostData
        mcontext = context
        appData = AppData.getInstance(mcontext!!)
        libFile = LibFile.getInstance(mcontext!!)
        // The trailing !! throws NullPointerException when libFile is null or getCurrentUser
        // yields null, so building the adapter needs a stored current user; loginUser's role and
        // contact fields are read later by the guest checks and the email body.
        loginUser = (if (libFile != null) libFile!!.getCurrentUser(mcontext!!) else null)!!

        // Used only for the post owner's avatar: the image is kept in Glide's disk cache but not
        // in memory, shows icon_no_image until it loads, and is cropped to a circle.
        requestOptions = RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .skipMemoryCache(true)
                .placeholder(R.drawable.icon_no_image)
                .circleCrop()
    }

    /**
     * Reads alPostData, so with the no-argument constructor the list must be assigned first, or
     * Kotlin throws UninitializedPropertyAccessException.
     */
    override fun getItemCount(): Int {
        return alPostData.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_posting, parent, false)
        return MyViewHolder(itemView)
    }

    /**
     * Fills one row from alPostData[position] and attaches its click handlers; those handlers keep
     * the position and postData that were current when the row was bound.
     */
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        val postData = alPostData[position]

        // Any value other than "demand", in any letter case, gets the S prefix; %04d pads to at
        // least four digits, so id 7 as a demand gives "D0007" and id 12345 as a supply gives
        // "S12345".
        val referenceId = if (postData.demandOrSupply.equals("demand", ignoreCase = true))
            String.format("D%04d", postData.id)
        else
            String.format("S%04d", postData.id)
        holder.tvReferenceId.text = referenceId

        holder.tvName.text = postData.user.userDetail.name
        holder.tvCountry.text = postData.user.userDetail.region + ", " + postData.user.userDetail.country
        holder.tvCompanyName.text = postData.user.userDetail.company

        // Guests see the poster's name and company blurred and the app logo in place of the
        // profile picture, so no avatar is loaded for them.
        if (loginUser.systemRole.equals("Guest", ignoreCase = true)) {
            Utils.applyBlurMaskFilter(holder.tvName, BlurMaskFilter.Blur.NORMAL)
            Utils.applyBlurMaskFilter(holder.tvCompanyName, BlurMaskFilter.Blur.NORMAL)
            holder.ivUserImg.setImageDrawable(ContextCompat.getDrawable(mcontext!!, R.drawable.icon_logo))
        } else {
            Glide.with(mcontext!!).asBitmap().load(AppConstants.URL_BASE_IMAGE + postData.user!!.userDetail.profilePicture).apply(requestOptions!!).into(holder.ivUserImg)
        }

        // On the user's own post the chat, email and call icons are drawn light gray; their click
        // handlers below make the same id comparison and do nothing in that case.
        if (libFile?.userId!!.toInt() == postData.userId) {
            holder.ivChat.setColorFilter(ContextCompat.getColor(activity!!, R.color.color_light_gray), android.graphics.PorterDuff.Mode.SRC_IN)
            holder.ivEmail.setColorFilter(ContextCompat.getColor(activity!!, R.color.color_light_gray), android.graphics.PorterDuff.Mode.SRC_IN)
            holder.ivCall.setColorFilter(ContextCompat.getColor(activity!!, R.color.color_light_gray), android.graphics.PorterDuff.Mode.SRC_IN)
        } else {
            holder.ivChat.setColorFilter(ContextCompat.getColor(activity!!, R.color.color_dark_gray), android.graphics.PorterDuff.Mode.SRC_IN)
            holder.ivEmail.setColorFilter(ContextCompat.getColor(activity!!, R.color.color_dark_gray), android.graphics.PorterDuff.Mode.SRC_IN)
            holder.ivCall.setColorFilter(ContextCompat.getColor(activity!!, R.color.color_dark_gray), android.graphics.PorterDuff.Mode.SRC_IN)
        }


        // A non-null favPost marks the post as a favourite of the current user; the like handler
        // and favouritePost read the same field to choose between adding and removing.
        if (postData.favPost == null) {
            holder.ivLike.setImageDrawable(ContextCompat.getDrawable(mcontext!!, R.drawable.icon_star_gray))
        } else {
            holder.ivLike.setImageDrawable(ContextCompat.getDrawable(mcontext!!, R.drawable.icon_star_orange))
        }
        holder.tvSupply.text = postData.demandOrSupply

        holder.tvStatus.text = postData.status
        // Only Active, Closed and Expired, matched in any letter case, change the color; any other
        // status keeps the text color the view already has.
        if (postData.status.equals("Active", ignoreCase = true)) {
            holder.tvStatus.setTextColor(Color.parseColor("#088100"))
        } else if (postData.status.equals("Closed", ignoreCase = true)) {
            holder.tvStatus.setTextColor(Color.parseColor("#a90002"))
        } else if (postData.status.equals("Expired", ignoreCase = true)) {
            holder.tvStatus.setTextColor(Color.parseColor("#4e4e4e"))
        }

        holder.tvDescription.text = postData.description

        // Picks the product icon by product id; an id matching none of these constants leaves the
        // image the view already has, though the primary-color tint below is still applied.
        if (postData.product.id == AppConstants.SMALL_DIAMOND) {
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
        holder.ivProductType.setColorFilter(ContextCompat.getColor(activity!!, R.color.colorPrimary), android.graphics.PorterDuff.Mode.SRC_IN)

        // Up to four attribute slots are filled in list order: slot n shows alAttributes[n-1]'s
        // category title as the label, its title as the value and "+totalCount" only when
        // totalCount is above zero. With two attributes, slots 1 and 2 are filled and llAttr3 and
        // llAttr4 are hidden; any attribute past the fourth is not shown, and an empty list hides
        // the whole detail block.
        if (postData.alAttributes!!.size > 0) {
            holder.llDetail.visibility = View.VISIBLE
            if (postData.alAttributes!!.size > 0) {
                holder.tvShape.setText((postData.alAttributes[0]).category!!.title)
                holder.tvShapeVal.setText((postData.alAttributes[0]).title)
                if ((postData.alAttributes[0]).totalCount > 0) {
                    holder.tvCount1.visibility = View.VISIBLE
                    holder.tvCount1.text = "+" + (postData.alAttributes[0]).totalCount
                }
            } else {
                holder.llAttr1.visibility = View.GONE
            }
            if (postData.alAttributes!!.size > 1) {
                holder.tvSize.setText((postData.alAttributes[1]).category!!.title)
                holder.tvSizeVal.setText((postData.alAttributes[1]).title)
                if ((postData.alAttributes[1]).totalCount > 0) {
                    holder.tvCount2.visibility = View.VISIBLE
                    holder.tvCount2.text = "+" + (postData.alAttributes[1]).totalCount
                }
            } else {
                holder.llAttr2.visibility = View.GONE
            }
            if (postData.alAttributes!!.size > 2) {
                holder.tvDiamondCut.setText((postData.alAttributes[2]).category!!.title)
                holder.tvDiamondCutVal.setText((postData.alAttributes[2]).title)
                if ((postData.alAttributes[2]).totalCount > 0) {
                    holder.tvCount3.visibility = View.VISIBLE
                    holder.tvCount3.text = "+" + (postData.alAttributes[2]).totalCount
                }
            } else {
                holder.llAttr3.visibility = View.GONE
            }
            if (postData.alAttributes!!.size > 3) {
                holder.tvColor.setText((postData.alAttributes[3]).category!!.title)
                holder.tvColorVal.setText((postData.alAttributes[3]).title)
                if ((postData.alAttributes[3]).totalCount > 0) {
                    holder.tvCount4.visibility = View.VISIBLE
                    holder.tvCount4.text = "+" + (postData.alAttributes[3]).totalCount
                }
            } else {
                holder.llAttr4.visibility = View.GONE
            }
        } else {
            holder.llDetail.visibility = View.GONE
        }

        // The pattern is parsed in the device's default time zone and the epoch milliseconds go to
        // Validator.getFormattedDate; if createdAt cannot be parsed the exception is printed and
        // tvTime keeps its earlier text.
        try {
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            val date = sdf.parse(postData.createdAt)
            holder.tvTime.setText(Validator.getFormattedDate(mcontext!!, date.time))
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        // Tapping the product icon shows the product title in a tooltip below the icon; a touch
        // outside it closes it, a touch inside does not.
        holder.ivProductType.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                SimpleTooltip.Builder(activity!!)
                        .anchorView(v)
                        .contentView(R.layout.item_tooltip, R.id.tvProductName)
                        .textColor(Color.WHITE)
                        .backgroundColor(
                                ContextCompat.getColor(activity!!, R.color.colorPrimary))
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

        // Stores the tapped position in the activity before opening the detail screen; the screen
        // is started for a result with the activity's LOAD_PRODUCT_DETAIL request code, so the
        // reply comes back to ActivityMain.
        holder.llMain.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                activity!!.selectedPosition = position
                val intent = Intent(activity, ActivityPostDetail::class.java)
                intent.putExtra("SELECTED_POST", postData)
                // From Lollipop on, rlUserDetail is shared with the detail screen under the
                // transition name "user_Detail", which the target view there needs as well for the
                // shared animation; older versions fall back to the slide animations.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    val options = ActivityOptions
                            .makeSceneTransitionAnimation(activity, holder.rlUserDetail, "user_Detail")
                    if (activity != null) {
                        activity!!.startActivityForResult(intent, activity!!.LOAD_PRODUCT_DETAIL, options.toBundle())
                    }
                } else {
                    if (activity != null) {
                        activity!!.overridePendingTransition(R.anim.slide_in_right_to_left,
                                R.anim.slide_out_right_to_left)
                    }
                    if (activity != null) {
                        activity!!.startActivityForResult(intent, activity!!.LOAD_PRODUCT_DETAIL)
                    }
                }
            }
        })

        // The star is flipped at once, before the server answers, while favPost is left as it was;
        // favouritePost restores the icon from favPost if the request fails.
        holder.ivLike.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val inAnimation = AnimationUtils.loadAnimation(activity, R.anim.pop_in)
                val outAnimation = AnimationUtils.loadAnimation(activity, R.anim.pop_out)
                val set = AnimationSet(true)
                set.addAnimation(inAnimation)
                set.addAnimation(outAnimation)
                v.startAnimation(set)

                val updateStatus: String
                if (postData.favPost == null) {
                    updateStatus = "add_fav"
                    holder.ivLike.setImageDrawable(ContextCompat.getDrawable(mcontext!!, R.drawable.icon_star_orange))
                } else {
                    updateStatus = "remove_fav"
                    holder.ivLike.setImageDrawable(ContextCompat.getDrawable(mcontext!!, R.drawable.icon_star_gray))
                }
                // Must be set before favouritePost runs, since that method finds the post through
                // selectedIndex.
                selectedIndex = position
                favouritePost(updateStatus, holder.ivLike)
            }
        })

        // Calling is offered only on other users' posts, and guests get the sign-up dialog instead
        // of a dial.
        holder.ivCall.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (libFile?.userId!!.toInt() != postData!!.userId) {
                    if (loginUser.systemRole.equals("Guest", ignoreCase = true)) {
                        activity!!.showRequiredSignupDialog()
                    } else {
                        Utils.loadCall(activity!!, postData.user.userDetail.phone)
                    }
                }
            }
        })

        // The email body is the current user's name, company, email and phone on separate lines, a
        // blank line and then the post description, set into the txt_email_text string together
        // with the poster's name.
        holder.ivEmail.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (libFile?.userId!!.toInt() != postData!!.userId) {
                    if (loginUser.systemRole.equals("Guest", ignoreCase = true)) {
                        activity!!.showRequiredSignupDialog()
                    } else {
                        var content: String
                        content = loginUser.name + "\n" +
                                loginUser.company + "\n" +
                                loginUser.email + "\n" +
                                loginUser.phone + "\n\n"
                        content += postData.description
                        val text = String.format(mcontext!!.getString(R.string.txt_email_text), postData.user.userDetail.name, content)

                        // A picture of the whole row (llRoot) is captured, saved to the Pictures
                        // folder under a fixed name and attached to the email through a file Uri.
                        val myBitmap = ScreenShott.getInstance().takeScreenShotOfView(holder.llRoot)
                        val file = ScreenShott.getInstance().saveScreenshotToPicturesFolder(mcontext!!, myBitmap, "my_screenshot_filename")
                        Utils.loadEmail(activity!!, postData.user.email, mcontext!!.getString(R.string.txt_email_subject), text, Uri.fromFile(file))
                    }
                }
            }
        })

        // On other users' posts the pop animation runs for everyone, guests included; only
        // non-guests then ask the activity for a conversation with the poster.
        holder.ivChat.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (libFile?.userId!!.toInt() != postData!!.userId) {
                    val inAnimation = AnimationUtils.loadAnimation(activity, R.anim.pop_in)
                    val outAnimation = AnimationUtils.loadAnimation(activity, R.anim.pop_out)
                    val set = AnimationSet(true)
                    set.addAnimation(inAnimation)
                    set.addAnimation(outAnimation)
                    v.startAnimation(set)
                    if (loginUser.systemRole.equals("Guest", ignoreCase = true)) {
                        activity!!.showRequiredSignupDialog()
                    } else {
                        activity!!.getConversationId(postData.user)
                    }
                }
            }
        })
    }

    // Adds or removes the selected post as favourite; on failure the star icon is reset to the stored state
    private fun favouritePost(updateStatus: String, ivLike: ImageView) {
        // Each call builds its service from APIClient's client; the access token is sent as a
        // bearer header together with the user id, the post id and the add_fav or remove_fav
        // action.
        val apiService = APIClient.getClient().create(ApiInterface::class.java)
        val accessToken = "Bearer " + libFile?.token
        // The tapped post is taken now, so a tap on another row before the server answers does not
        // redirect this reply to that row.
        val postData = alPostData[selectedIndex]
        // The request runs on the io scheduler and its callbacks come back on the main thread,
        // which lets them change the star icon and call notifyDataSetChanged.
        apiService.favouritePost(accessToken, libFile?.userId!!, postData.id.toString(), updateStatus)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ result ->
                    Log.v("IDM", "ADD FAVOURITE RESPONSE : " + result.toString())
                    // Both 200 and 204 count as success; any other status code takes the revert
                    // branch below.
                    if (result.get("status_code").asInt == 200 || result.get("status_code").asInt == 204) {
                        // A removed favourite is taken out of this list and ActivityMain is asked
                        // to reload posts through getAllPosts(0, 100).
                        if (updateStatus == "remove_fav") {
                            alPostData.remove(postData)
                            activity!!.getAllPosts(0, 100)
                        } else {
                            // On add, the returned favouriteInformation object is parsed into a
                            // FavouritePost and stored on the post, so later binds show the orange
                            // star and the next tap sends remove_fav.
                            val gson = Gson()
                            val post = gson.fromJson<FavouritePost>(result.get("favouriteInformation").asJsonObject.toString(), object : TypeToken<FavouritePost>() {

                            }.type)
                            postData.favPost = post
                        }
                        // Rebinds every row; since each position has its own view type, this
                        // refreshes rows in place instead of moving holders between positions.
                        notifyDataSetChanged()
                    } else {
                        // favPost was not changed by the failed request, so it still holds the
                        // state from before the tap and the icon is set back to match it.
                        if (postData.favPost == null) {
                            ivLike.setImageDrawable(ContextCompat.getDrawable(mcontext!!, R.drawable.icon_star_gray))
                        } else {
                            ivLike.setImageDrawable(ContextCompat.getDrawable(mcontext!!, R.drawable.icon_star_orange))
                        }
                    }
                }, { e ->
                    if (postData.favPost == null) {
                        ivLike.setImageDrawable(ContextCompat.getDrawable(mcontext!!, R.drawable.icon_star_gray))
                    } else {
                        ivLike.setImageDrawable(ContextCompat.getDrawable(mcontext!!, R.drawable.icon_star_orange))
                    }
                    e.printStackTrace()
                    Log.v("IDM", "ADD FAVOURITE RESPONSE FAILED : " + e.localizedMessage)
                })
    }

    // Every position gets its own view type, so rows are not recycled between positions
    override fun getItemViewType(position: Int): Int {
        return position
    }


    /**
     * Looks up every view of item_posting once per holder and applies the shared fonts; as an
     * inner class it reads the adapter's appData, so with a null appData setTypeface gets null and
     * the TextViews use the default typeface.
     */
    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivUserImg: SelectableRoundedImageView
        val tvReferenceId: TextView
        val tvName: TextView
        val tvTime: TextView
        val tvCompanyName: TextView
        val tvCountry: TextView
        val tvShape: TextView
        val tvSize: TextView
        val tvDiamondCut: TextView
        val tvColor: TextView
        val tvShapeVal: TextView
        val tvSizeVal: TextView
        val tvDiamondCutVal: TextView
        val tvColorVal: TextView
        val tvDescription: TextView
        val tvSupply: TextView
        val tvStatus: TextView
        val tvCount1: TextView
        val tvCount2: TextView
        val tvCount3: TextView
        val tvCount4: TextView
        val ivLike: ImageView
        val ivCall: ImageView
        val ivEmail: ImageView
        val ivChat: ImageView
        val ivProductType: ImageView
        val rlUserDetail: RelativeLayout
        val llRoot: LinearLayout
        val llMain: LinearLayout
        val llDetail: LinearLayout
        val llAttr1: LinearLayout
        val llAttr2: LinearLayout
        val llAttr3: LinearLayout
        val llAttr4: LinearLayout

        init {
            // Each cast throws ClassCastException if the layout declares a different view type for
            // that id.
            llRoot = itemView.findViewById(R.id.llRoot) as LinearLayout
            llMain = itemView.findViewById(R.id.llMain) as LinearLayout
            llDetail = itemView.findViewById(R.id.llDetail) as LinearLayout
            llAttr1 = itemView.findViewById(R.id.llAttr1) as LinearLayout
            llAttr2 = itemView.findViewById(R.id.llAttr2) as LinearLayout
            llAttr3 = itemView.findViewById(R.id.llAttr3) as LinearLayout
            llAttr4 = itemView.findViewById(R.id.llAttr4) as LinearLayout
            rlUserDetail = itemView.findViewById(R.id.rlUserDetail) as RelativeLayout

            ivUserImg = itemView.findViewById(R.id.ivUserImg) as SelectableRoundedImageView

            tvReferenceId = itemView.findViewById(R.id.tvReferenceId) as TextView
            tvReferenceId.setTypeface(appData?.fontRegular)
            tvName = itemView.findViewById(R.id.tvName) as TextView
            tvName.setTypeface(appData?.fontRegular)
            tvTime = itemView.findViewById(R.id.tvTime) as TextView
            tvTime.setTypeface(appData?.fontRegular)
            tvCompanyName = itemView.findViewById(R.id.tvCompanyName) as TextView
            tvCompanyName.setTypeface(appData?.fontRegular)
            tvCountry = itemView.findViewById(R.id.tvCountry) as TextView
            tvCountry.setTypeface(appData?.fontRegular)
            ivProductType = itemView.findViewById(R.id.ivProductType) as ImageView
            tvShape = itemView.findViewById(R.id.tvShape) as TextView
            tvShape.setTypeface(appData?.fontRegular)
            tvSize = itemView.findViewById(R.id.tvSize) as TextView
            tvSize.setTypeface(appData?.fontRegular)
            tvDiamondCut = itemView.findViewById(R.id.tvDiamondCut) as TextView
            tvDiamondCut.setTypeface(appData?.fontRegular)
            tvColor = itemView.findViewById(R.id.tvColor) as TextView
            tvColor.setTypeface(appData?.fontRegular)
            tvShapeVal = itemView.findViewById(R.id.tvShapeVal) as TextView
            tvShapeVal.setTypeface(appData?.fontRegular)
            tvSizeVal = itemView.findViewById(R.id.tvSizeVal) as TextView
            tvSizeVal.setTypeface(appData?.fontRegular)
            tvDiamondCutVal = itemView.findViewById(R.id.tvDiamondCutVal) as TextView
            tvDiamondCutVal.setTypeface(appData?.fontRegular)
            tvColorVal = itemView.findViewById(R.id.tvColorVal) as TextView
            tvColorVal.setTypeface(appData?.fontRegular)
            tvCount1 = itemView.findViewById(R.id.tvCount1) as TextView
            tvCount1.setTypeface(appData?.fontRegular)
            tvCount2 = itemView.findViewById(R.id.tvCount2) as TextView
            tvCount2.setTypeface(appData?.fontRegular)
            tvCount3 = itemView.findViewById(R.id.tvCount3) as TextView
            tvCount3.setTypeface(appData?.fontRegular)
            tvCount4 = itemView.findViewById(R.id.tvCount4) as TextView
            tvCount4.setTypeface(appData?.fontRegular)
            tvDescription = itemView.findViewById(R.id.tvDescription) as TextView
            tvDescription.setTypeface(appData?.fontRegular)
            ivLike = itemView.findViewById(R.id.ivLike) as ImageView
            ivChat = itemView.findViewById(R.id.ivChat) as ImageView
            ivCall = itemView.findViewById(R.id.ivCall) as ImageView
            ivEmail = itemView.findViewById(R.id.ivEmail) as ImageView
            tvStatus = itemView.findViewById(R.id.tvStatus) as TextView
            // Status and supply labels use the medium font; the other text views use the regular
            // one.
            tvStatus.setTypeface(appData?.fontMedium)
            tvSupply = itemView.findViewById(R.id.tvSupply) as TextView
            tvSupply.setTypeface(appData?.fontMedium)
        }
    }
}
