/*
 * Binds a list of posts into RecyclerView rows: each row shows the poster's identity, a reference
 * code, status, product icon, up to four attribute pairs and the post age, and wires taps on the
 * row, star, call and email icons. The constructor loads shared app data, the current user and
 * Glide options once, and every bind reads them. A star tap swaps the icon at once, records the
 * row in selectedIndex and calls favouritePost, which either updates the post's favPost and
 * redraws the list, or resets the icon to match favPost. A guest login blurs names and hides
 * profile pictures, and rows owned by the logged-in user get light grey contact icons and ignore
 * call and email taps.
 */
package com.app.gdca.adapter

import com.app.gdca.AppConstants
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.graphics.BlurMaskFilter
import android.graphics.Color
import android.graphics.PorterDuff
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
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.joooonho.SelectableRoundedImageView

import github.nisrulz.screenshott.ScreenShott

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.text.SimpleDateFormat

/**
 * Keeps a reference to ActivityMain so that row taps can set its selectedPosition and start the
 * detail screen for a result. Binding dereferences mcontext, activity, libFile and requestOptions,
 * which only the three-argument constructor fills.
 */
class AdapterMyPosts : RecyclerView.Adapter<AdapterMyPosts.MyViewHolder> {
    internal var mcontext: Context? = null
    /**
     * The star tap handler sets this just before calling favouritePost, which reads alPostData at
     * this index once.
     */
    internal var selectedIndex: Int = 0
    /**
     * Current user from LibFile. Its systemRole decides blurring, and its name, company, email and
     * phone head the email body.
     */
    internal var loginUser: UserData = UserData()
    internal var activity: ActivityMain? = null
    /**
     * The caller's list, read by position. The adapter changes the favPost of its elements, and
     * getItemCount reports its size. The empty constructor never assigns it, so reading it from
     * such an instance throws.
     */
    lateinit var alPostData: ArrayList<PostData>
    internal var appData: AppData? = null
    internal var libFile: LibFile? = null
    /**
     * Shared Glide options for profile pictures: cached on disk, skipped in the memory cache,
     * shown with a placeholder while loading, and cropped to a circle.
     */
    internal var requestOptions: RequestOptions? = null

    /**
     * Leaves every field at its default. Binding rows needs the three-argument constructor.
     */
    constructor() {}

    constructor(context: Context, activity: ActivityMain, alPostData: ArrayList<PostData>) {
        this.activity = activity
        this.alPostData = alPostData
        mcontext = context
        appData = AppData.getInstance(mcontext!!)
        libFile = LibFile.getInstance(mcontext!!)
        // getCurrentUser must return a user here, or the non-null assertion throws.
        loginUser = libFile?.getCurrentUser(mcontext!!)!!
        requestOptions = RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                .skipMemoryCache(true)
                .placeholder(R.drawable.icon_no_image)
                .circleCrop()
    }

    override fun getItemCount(): Int {
        return alPostData.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // attachToRoot is false because RecyclerView adds the row view itself.
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_posting, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val data = alPostData[position]
        // Builds the reference code from the post type and id, padded to at least four digits. A
        // demand post with id 7 shows D0007, any other type with id 7 shows S0007, and a demand
        // post with id 12345 shows D12345.
        holder.tvReferenceId.text = if (data.demandOrSupply.equals("demand", ignoreCase = true)) String.format("D%04d", data.id) else String.format("S%04d", data.id)
        holder.tvName.text = data.user.userDetail.name
        holder.tvCountry.text = data.user.userDetail.region + ", " + data.user.userDetail.country
        holder.tvCompanyName.text = data.user.userDetail.company
        // The role comparison ignores case. Guests see a blurred name and company and the app
        // logo. Every other role loads the picture from the image base URL plus profilePicture.
        if (loginUser.systemRole.equals("Guest", ignoreCase = true)) {
            Utils.applyBlurMaskFilter(holder.tvName, BlurMaskFilter.Blur.NORMAL)
            Utils.applyBlurMaskFilter(holder.tvCompanyName, BlurMaskFilter.Blur.NORMAL)
            holder.ivUserImg.setImageDrawable(ContextCompat.getDrawable(this.mcontext!!, R.drawable.icon_logo))
        } else {
            Glide.with(mcontext!!)
                    .asBitmap()
                    .load(AppConstants.URL_BASE_IMAGE + data.user.userDetail.profilePicture)
                    .apply(requestOptions!!)
                    .into(holder.ivUserImg)
        }
        // When the logged-in user's id, converted to Int, equals the post's userId, the row is the
        // user's own post. The contact icons are then light grey, matching the call and email
        // handlers, which do nothing for own posts.
        if (libFile!!.userId!!.toInt() == data.userId) {
            holder.ivChat.setColorFilter(ContextCompat.getColor(this.activity!!, R.color.color_light_gray), PorterDuff.Mode.SRC_IN)
            holder.ivEmail.setColorFilter(ContextCompat.getColor(this.activity!!, R.color.color_light_gray), PorterDuff.Mode.SRC_IN)
            holder.ivCall.setColorFilter(ContextCompat.getColor(this.activity!!, R.color.color_light_gray), PorterDuff.Mode.SRC_IN)
        } else {
            holder.ivChat.setColorFilter(ContextCompat.getColor(this.activity!!, R.color.color_dark_gray), PorterDuff.Mode.SRC_IN)
            holder.ivEmail.setColorFilter(ContextCompat.getColor(this.activity!!, R.color.color_dark_gray), PorterDuff.Mode.SRC_IN)
            holder.ivCall.setColorFilter(ContextCompat.getColor(this.activity!!, R.color.color_dark_gray), PorterDuff.Mode.SRC_IN)
        }
        // A non-null favPost marks the post as a favourite of the current user. The star colour
        // follows it, and the like handler and favouritePost keep the two in step.
        if (data.favPost == null) {
            holder.ivLike.setImageDrawable(ContextCompat.getDrawable(this.mcontext!!, R.drawable.icon_star_gray))
        } else {
            holder.ivLike.setImageDrawable(ContextCompat.getDrawable(this.mcontext!!, R.drawable.icon_star_orange))
        }
        holder.tvSupply.text = data.demandOrSupply
        holder.tvStatus.text = data.status
        // Status matching ignores case, and each of the three known statuses gets a fixed colour.
        // Any other status keeps the text colour the view already has.
        if (data.status.equals("Active", ignoreCase = true)) {
            holder.tvStatus.setTextColor(Color.parseColor("#088100"))
        } else if (data.status.equals("Closed", ignoreCase = true)) {
            holder.tvStatus.setTextColor(Color.parseColor("#a90002"))
        } else if (data.status.equals("Expired", ignoreCase = true)) {
            holder.tvStatus.setTextColor(Color.parseColor("#4e4e4e"))
        }
        holder.tvDescription.text = data.description

        // Picks the product icon by product id. An id that matches none of the eight constants
        // leaves the icon the view already shows, and the primary-colour tint below applies either
        // way.
        if (data.product.id == AppConstants.SMALL_DIAMOND) {
            holder.ivProductType.setImageDrawable(ContextCompat.getDrawable(this.mcontext!!, R.drawable.icon_small_diamond))
        } else if (data.product.id == AppConstants.MID_DIAMOND) {
            holder.ivProductType.setImageDrawable(ContextCompat.getDrawable(this.mcontext!!, R.drawable.icon_mid_diamond))
        } else if (data.product.id == AppConstants.LARGE_DIAMOND) {
            holder.ivProductType.setImageDrawable(ContextCompat.getDrawable(this.mcontext!!, R.drawable.icon_large_diamond_purple))
        } else if (data.product.id == AppConstants.CVD) {
            holder.ivProductType.setImageDrawable(ContextCompat.getDrawable(this.mcontext!!, R.drawable.icon_cvd))
        } else if (data.product.id == AppConstants.CLOSEOUT) {
            holder.ivProductType.setImageDrawable(ContextCompat.getDrawable(this.mcontext!!, R.drawable.icon_closeout))
        } else if (data.product.id == AppConstants.COLOR_STONE) {
            holder.ivProductType.setImageDrawable(ContextCompat.getDrawable(this.mcontext!!, R.drawable.icon_colored_stones))
        } else if (data.product.id == AppConstants.JEWELLERY) {
            holder.ivProductType.setImageDrawable(ContextCompat.getDrawable(this.mcontext!!, R.drawable.icon_jewelery))
        } else if (data.product.id == AppConstants.OTHER) {
            holder.ivProductType.setImageDrawable(ContextCompat.getDrawable(this.mcontext!!, R.drawable.icon_other))
        }

        holder.ivProductType.setColorFilter(ContextCompat.getColor(activity!!, R.color.colorPrimary), PorterDuff.Mode.SRC_IN)

        // Up to four attributes fill four fixed slots in order, with the category title as the
        // label and the attribute title as the value. A slot with no attribute is hidden, and
        // attributes past the fourth are not shown. For example, two attributes fill slots 1 and 2
        // and hide llAttr3 and llAttr4.
        if (data.alAttributes.size > 0) {
            holder.llDetail.setVisibility(View.VISIBLE)
            if (data.alAttributes.size > 0) {
                holder.tvShape.setText(data.alAttributes[0].category.title)
                holder.tvShapeVal.setText(data.alAttributes[0].title)

                // A totalCount above zero shows as a suffix such as +3. Otherwise tvCount1 keeps
                // the visibility it has in the layout.
                if (data.alAttributes[0].totalCount > 0) {
                    holder.tvCount1.visibility = View.VISIBLE
                    holder.tvCount1.text = "+" + data.alAttributes[0].totalCount
                }
            } else {
                holder.llAttr1.visibility = View.GONE
            }

            // Second slot, filled from index 1 in the same way as the first.
            if (data.alAttributes.size > 1) {
                holder.tvSize.setText(data.alAttributes[1].category.title)
                holder.tvSizeVal.setText(data.alAttributes[1].title)

                if (data.alAttributes[1].totalCount > 0) {
                    holder.tvCount2.visibility = View.VISIBLE
                    holder.tvCount2.text = "+" + data.alAttributes[1].totalCount
                }
            } else {
                holder.llAttr2.visibility = View.GONE
            }

            // Third slot, filled from index 2.
            if (data.alAttributes.size > 2) {
                holder.tvDiamondCut.setText(data.alAttributes[2].category.title)
                holder.tvDiamondCutVal.setText(data.alAttributes[2].title)

                if (data.alAttributes[2].totalCount > 0) {
                    holder.tvCount3.visibility = View.VISIBLE
                    holder.tvCount3.text = "+" + data.alAttributes[2].totalCount
                }
            } else {
                holder.llAttr3.visibility = View.GONE
            }

            // Fourth slot, filled from index 3.
            if (data.alAttributes.size > 3) {
                holder.tvColor.setText(data.alAttributes[3].category.title)
                holder.tvColorVal.setText(data.alAttributes[3].title)

                if (data.alAttributes[3].totalCount > 0) {
                    holder.tvCount4.visibility = View.VISIBLE
                    holder.tvCount4.text = "+" + data.alAttributes[3].totalCount
                }
            } else {
                holder.llAttr4.visibility = View.GONE
            }
        } else {
            holder.llDetail.setVisibility(View.GONE)
        }

        // createdAt is parsed as yyyy-MM-dd HH:mm:ss in the device's default time zone, and
        // Validator turns the epoch milliseconds into the text shown. A null or malformed value is
        // only printed, and tvTime keeps its previous text.
        try {

            val date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(data.createdAt)
            holder.tvTime.text = Validator.getFormattedDate(mcontext!!, date.time)

        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Shows the product title in a tooltip below the icon. The tooltip closes on a touch
        // outside it but not on a touch inside it.
        holder.ivProductType.setOnClickListener { v ->
            SimpleTooltip.Builder(activity!!)
                    .anchorView(v)
                    .contentView(R.layout.item_tooltip, R.id.tvProductName)
                    .textColor(Color.WHITE)
                    .backgroundColor(ContextCompat.getColor(activity!!, R.color.colorPrimary))
                    .text(data.product.title)
                    .dismissOnOutsideTouch(true)
                    .dismissOnInsideTouch(false)
                    .gravity(Gravity.BOTTOM)
                    .animated(true)
                    .transparentOverlay(false)
                    .build()
                    .show()
        }

        // Stores the bound position in the activity before opening the detail screen with the post
        // as an extra, so the LOAD_PRODUCT_DETAIL result can be tied to this row. PostData must
        // therefore be Parcelable or Serializable for putExtra.
        holder.llMain.setOnClickListener {
            activity!!.selectedPosition = position
            val intent = Intent(activity, ActivityPostDetail::class.java)
            intent.putExtra("SELECTED_POST", data)
            // From Lollipop on, the user details block is shared with the detail screen under the
            // transition name user_Detail, and a view on that screen must carry the same name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val options = ActivityOptions.makeSceneTransitionAnimation(activity,
                        holder.rlUserDetail, "user_Detail")
                activity?.startActivityForResult(intent, activity!!.LOAD_PRODUCT_DETAIL, options.toBundle())
            } else {
                activity?.overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left)
                activity?.startActivityForResult(intent, activity!!.LOAD_PRODUCT_DETAIL)
            }
        }

        // The star flips at once, before the server answers, based on the current favPost. Only a
        // successful favouritePost changes favPost itself, and any failure resets the icon from
        // it.
        holder.ivLike.setOnClickListener { v ->
            val inAnimation = AnimationUtils.loadAnimation(activity, R.anim.pop_in)
            val outAnimation = AnimationUtils.loadAnimation(activity, R.anim.pop_out)
            // Passing true makes the set give both pop animations one shared interpolator. The set
            // runs its children together, so any ordering comes from offsets in the animation
            // resources.
            val animationSet = AnimationSet(true)
            animationSet.addAnimation(inAnimation)
            animationSet.addAnimation(outAnimation)
            v.startAnimation(animationSet)

            var status: String? = null
            if (data.favPost == null) {
                status = "add_fav"
                holder.ivLike.setImageDrawable(ContextCompat.getDrawable(mcontext!!, R.drawable.icon_star_orange))
            } else {
                status = "remove_fav"
                holder.ivLike.setImageDrawable(ContextCompat.getDrawable(mcontext!!, R.drawable.icon_star_gray))
            }
            selectedIndex = position
            favouritePost(status, holder.ivLike)
        }

        holder.ivCall.setOnClickListener {
            // Calls go only to other users' posts, using the poster's phone from userDetail.
            if (libFile!!.userId!!.toInt() != data.userId) {
                Utils.loadCall(activity!!, data.user.userDetail.phone)
            }
        }

        holder.ivEmail.setOnClickListener {
            if (libFile!!.userId!!.toInt() != data.userId) {
                // The body starts with the sender's name, company, email and phone, one per line,
                // then a blank line and the post description. The string resource then places the
                // recipient name and this block into its template.
                var emailText = loginUser.name + "\n" +
                        loginUser.company + "\n" +
                        loginUser.email + "\n" +
                        loginUser.phone + "\n\n"
                emailText += data.description

                val emailFormat = mcontext!!.getString(R.string.txt_email_text)

                emailText = String.format(emailFormat, data.user.userDetail.name, emailText)

                // Captures the whole row as a bitmap and saves it to the pictures folder under the
                // same fixed name on every send. The saved file's Uri is attached to the email.
                val bitmap = ScreenShott.getInstance().takeScreenShotOfView(holder.llRoot)
                val file = ScreenShott.getInstance().saveScreenshotToPicturesFolder(mcontext!!,
                        bitmap, "my_screenshot_filename")

                // The recipient is the poster's account email, data.user.email, not a userDetail
                // field shown in the row.
                Utils.loadEmail(activity!!, data.user.email,
                        mcontext!!.getString(R.string.txt_email_subject), emailText,
                        Uri.fromFile(file))
            }
        }

        holder.ivChat.setOnClickListener { }
    }

    /**
     * Sends the add or remove request for alPostData[selectedIndex]. The request runs on the io
     * scheduler and the result is handled on the main thread. The post is taken when the request
     * is sent, so the callbacks update it even if another row is tapped before the response.
     */
    private fun favouritePost(updateStatus: String, ivLike: ImageView) {
        // A new service is created from APIClient on every call.
        val apiService = APIClient.getClient().create(ApiInterface::class.java)
        val postData = alPostData[selectedIndex]
        // Sends the bearer token, the current user id and the post id as a string, along with
        // add_fav or remove_fav.
        apiService.favouritePost("Bearer " + libFile?.token, libFile?.userId!!,
                postData.id.toString(), updateStatus).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(Consumer<JsonObject> { result ->
                    Log.v("IDM", "ADD FAVOURITE RESPONSE : " + result.toString())
                    // The body's status_code decides the outcome: 200 and 204 both count as
                    // success.
                    if (result["status_code"].asInt == 200 || result["status_code"].asInt == 204) {

                        // A removal clears favPost. An addition parses favouriteInformation from
                        // the response into a FavouritePost, so a successful add needs that object
                        // in the body.
                        if (updateStatus == "remove_fav") {
                            postData.favPost = null
                        } else {
                            val gson = Gson()
                            val favPost = gson.fromJson<FavouritePost>(result["favouriteInformation"].asJsonObject.toString(), object : TypeToken<FavouritePost>() {

                            }.type)
                            postData.favPost = favPost
                        }
                        // Redraws every row so the star is rebound from the updated favPost.
                        notifyDataSetChanged()
                    } else {
                        // Any other status_code leaves favPost unchanged and resets the star to
                        // match it, undoing the early swap from the tap handler.
                        if (postData.favPost == null) {
                            ivLike.setImageDrawable(ContextCompat.getDrawable(mcontext!!, R.drawable.icon_star_gray))
                        } else {
                            ivLike.setImageDrawable(ContextCompat.getDrawable(mcontext!!, R.drawable.icon_star_orange))
                        }
                    }
                }, Consumer<Throwable> { throwable ->
                    if (postData.favPost == null) {
                        // On a request error the star is likewise reset from the unchanged
                        // favPost.
                        ivLike.setImageDrawable(ContextCompat.getDrawable(mcontext!!, R.drawable.icon_star_gray))
                    } else {
                        ivLike.setImageDrawable(ContextCompat.getDrawable(mcontext!!, R.drawable.icon_star_orange))
                    }
                    throwable.printStackTrace()
                    Log.v("IDM", "ADD FAVOURITE RESPONSE FAILED : " + throwable.localizedMessage)
                })
    }

    // each position gets its own view type
    override fun getItemViewType(position: Int): Int {
        // Because the type equals the position, RecyclerView reuses a holder only for that same
        // position, and onCreateViewHolder ignores the type. State that an earlier bind left on
        // one row therefore does not reach another position.
        return position
    }

    /**
     * Looks up every row view once per holder. Each id must exist in item_posting, because the
     * non-null property types fail at construction on a missing view.
     */
    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val llRoot: LinearLayout = itemView.findViewById(R.id.llRoot)
        val llMain: LinearLayout = itemView.findViewById(R.id.llMain)
        val llDetail: LinearLayout = itemView.findViewById(R.id.llDetail)
        val llAttr1: LinearLayout = itemView.findViewById(R.id.llAttr1)
        val llAttr2: LinearLayout = itemView.findViewById(R.id.llAttr2)
        val llAttr3: LinearLayout = itemView.findViewById(R.id.llAttr3)
        val llAttr4: LinearLayout = itemView.findViewById(R.id.llAttr4)
        val rlUserDetail: RelativeLayout = itemView.findViewById(R.id.rlUserDetail)
        val ivUserImg: SelectableRoundedImageView = itemView.findViewById(R.id.ivUserImg)
        val tvReferenceId: TextView = itemView.findViewById(R.id.tvReferenceId)
        val tvName: TextView = itemView.findViewById(R.id.tvName)
        val tvTime: TextView = itemView.findViewById(R.id.tvTime)
        val tvCompanyName: TextView = itemView.findViewById(R.id.tvCompanyName)
        val tvCountry: TextView = itemView.findViewById(R.id.tvCountry)
        val ivProductType: ImageView = itemView.findViewById(R.id.ivProductType)
        val tvShape: TextView = itemView.findViewById(R.id.tvShape)
        val tvSize: TextView = itemView.findViewById(R.id.tvSize)
        val tvDiamondCut: TextView = itemView.findViewById(R.id.tvDiamondCut)
        val tvColor: TextView = itemView.findViewById(R.id.tvColor)
        val tvShapeVal: TextView = itemView.findViewById(R.id.tvShapeVal)
        val tvSizeVal: TextView = itemView.findViewById(R.id.tvSizeVal)
        val tvDiamondCutVal: TextView = itemView.findViewById(R.id.tvDiamondCutVal)
        val tvColorVal: TextView = itemView.findViewById(R.id.tvColorVal)
        val tvCount1: TextView = itemView.findViewById(R.id.tvCount1)
        val tvCount2: TextView = itemView.findViewById(R.id.tvCount2)
        val tvCount3: TextView = itemView.findViewById(R.id.tvCount3)
        val tvCount4: TextView = itemView.findViewById(R.id.tvCount4)
        val tvDescription: TextView = itemView.findViewById(R.id.tvDescription)
        val ivLike: ImageView = itemView.findViewById(R.id.ivLike)
        val ivChat: ImageView = itemView.findViewById(R.id.ivChat)
        val ivCall: ImageView = itemView.findViewById(R.id.ivCall)
        val ivEmail: ImageView = itemView.findViewById(R.id.ivEmail)
        val tvStatus: TextView = itemView.findViewById(R.id.tvStatus)
        val tvSupply: TextView = itemView.findViewById(R.id.tvSupply)

        /**
         * Sets fonts once, when the holder is created: medium for status and supply, regular for
         * the other text views. appData comes from the adapter, and when it is null every typeface
         * is set to null, which gives the default.
         */
        init {
            tvReferenceId.typeface = appData?.fontRegular
            tvName.typeface = appData?.fontRegular
            tvTime.typeface = appData?.fontRegular
            tvCompanyName.typeface = appData?.fontRegular
            tvCountry.typeface = appData?.fontRegular
            tvShape.typeface = appData?.fontRegular
            tvSize.typeface = appData?.fontRegular
            tvDiamondCut.typeface = appData?.fontRegular
            tvColor.typeface = appData?.fontRegular
            tvShapeVal.typeface = appData?.fontRegular
            tvSizeVal.typeface = appData?.fontRegular
            tvDiamondCutVal.typeface = appData?.fontRegular
            tvColorVal.typeface = appData?.fontRegular
            tvCount1.typeface = appData?.fontRegular
            tvCount2.typeface = appData?.fontRegular
            tvCount3.typeface = appData?.fontRegular
            tvCount4.typeface = appData?.fontRegular
            tvDescription.typeface = appData?.fontRegular
            tvStatus.typeface = appData?.fontMedium
            tvSupply.typeface = appData?.fontMedium
        }
    }
}
