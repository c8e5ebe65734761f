/*
 * A RecyclerView adapter that turns a list of UserApprovals into rows. Each row shows a profile
 * picture loaded through Glide, the name, the company, a tinted product-type icon and a time built
 * from the record's UTC creation timestamp. Tapping the icon shows a tooltip with the product
 * title. Tapping the row stores the row's position on the owning ActivityApproval and opens
 * ActivityApprovalDetail for a result, passing the record. On API 21 and above the image and name
 * act as shared elements in the transition.
 */
package com.app.gdca.adapter

import com.app.gdca.AppConstants
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.util.Pair
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.app.gdca.ActivityApproval
import com.app.gdca.ActivityApprovalDetail
import com.app.gdca.R
import com.app.gdca.model.AppData
import com.app.gdca.model.UserApprovals
import com.app.gdca.util.Validator
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.joooonho.SelectableRoundedImageView

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip

import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.TimeZone

class AdapterApproval(context: Context, activity: ActivityApproval, alApprovals: ArrayList<UserApprovals>) :
    RecyclerView.Adapter<AdapterApproval.MyViewHolder>() {

    /**
     * The context is used for Glide, drawables and the date text. The activity supplies colours,
     * the tooltip host, the selected position and the request code.
     */
    internal var mcontext: Context?
    internal var activity: ActivityApproval? = null
    internal var appData: AppData? = null
    internal var requestOptions: RequestOptions?
    internal var alApprovals: ArrayList<UserApprovals>? = null

    init {
        mcontext = context
        this.activity = activity
        appData = AppData.getInstance(mcontext!!)
        this.alApprovals = alApprovals
        // These request options are built once and reused for every row. They cache on disk,
        // bypass the memory cache, show icon_no_image until the load finishes, and crop the bitmap
        // to a circle.
        requestOptions = RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).skipMemoryCache(true)
            .placeholder(R.drawable.icon_no_image).circleCrop()
    }

    override fun getItemCount(): Int {
        // The count is read straight from the list, so a null list throws here.
        return alApprovals!!.size
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): AdapterApproval.MyViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_approval, viewGroup, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: AdapterApproval.MyViewHolder, position: Int) {

        val userApproval = alApprovals!![position]


        // The image URL is AppConstants.URL_BASE_IMAGE joined directly to the record's
        // profilePicture value.
        Glide.with(mcontext!!).asBitmap().load(AppConstants.URL_BASE_IMAGE + userApproval.profilePicture).apply(requestOptions!!)
            .into(holder.ivUserImg)

        holder.tvName.text = userApproval.name
        holder.tvCompanyName.text = userApproval.company

        // The product id is compared against each constant in turn. An id that matches none of
        // them leaves whatever drawable the recycled view already had.
        if (userApproval.productInfo.id == AppConstants.SMALL_DIAMOND) {
            holder.ivProductType.setImageDrawable(
                ContextCompat.getDrawable(mcontext!!, R.drawable.icon_small_diamond)
            )
        } else if (userApproval.productInfo.id == AppConstants.MID_DIAMOND) {
            holder.ivProductType.setImageDrawable(
                ContextCompat.getDrawable(mcontext!!, R.drawable.icon_mid_diamond)
            )
        } else if (userApproval.productInfo.id == AppConstants.LARGE_DIAMOND) {
            holder.ivProductType.setImageDrawable(
                ContextCompat.getDrawable(mcontext!!, R.drawable.icon_large_diamond_purple)
            )
        } else if (userApproval.productInfo.id == AppConstants.CVD) {
            holder.ivProductType.setImageDrawable(
                ContextCompat.getDrawable(mcontext!!, R.drawable.icon_cvd)
            )
        } else if (userApproval.productInfo.id == AppConstants.CLOSEOUT) {
            holder.ivProductType.setImageDrawable(
                ContextCompat.getDrawable(mcontext!!, R.drawable.icon_closeout)
            )
        } else if (userApproval.productInfo.id == AppConstants.COLOR_STONE) {
            holder.ivProductType.setImageDrawable(
                ContextCompat.getDrawable(mcontext!!, R.drawable.icon_colored_stones)
            )
        } else if (userApproval.productInfo.id == AppConstants.JEWELLERY) {
            holder.ivProductType.setImageDrawable(
                ContextCompat.getDrawable(mcontext!!, R.drawable.icon_jewelery)
            )
        } else if (userApproval.productInfo.id == AppConstants.OTHER) {
            holder.ivProductType.setImageDrawable(
                ContextCompat.getDrawable(mcontext!!, R.drawable.icon_other)
            )
        }

        // The tint is applied after whichever icon was chosen. SRC_IN keeps the icon's shape and
        // alpha but paints it entirely in colorPrimary.
        holder.ivProductType.setColorFilter(
            ContextCompat.getColor(activity!!, R.color.colorPrimary),
            PorterDuff.Mode.SRC_IN
        )


        // createdAt is parsed as "yyyy-MM-dd HH:mm:ss" in UTC. If parsing fails or the value is
        // missing, the exception is only printed and tvTime keeps its previous text.
        try {
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            val date = sdf.parse(userApproval.createdAt)

            // The parsed instant is passed on as epoch milliseconds together with the context.
            holder.tvTime.setText(Validator.getFormattedDate(mcontext!!, date.getTime()))
        } catch (e: Exception) {
            e.printStackTrace()
        }



        // A new listener is attached on every bind and captures this row's userApproval, so the
        // tooltip always shows the product bound to the row.
        holder.ivProductType.setOnClickListener(object : View.OnClickListener {

            override fun onClick(view: View?) {

                // The tooltip inflates item_tooltip and writes the title into tvProductName. It
                // sits below the tapped icon and closes only on a touch outside it.
                val tooltip = SimpleTooltip.Builder(activity!!)
                    .anchorView(view)
                    .contentView(R.layout.item_tooltip, R.id.tvProductName)
                    .textColor(Color.WHITE)
                    .backgroundColor(ContextCompat.getColor(activity!!, R.color.colorPrimary))
                    .text(userApproval.productInfo.title)
                    .dismissOnOutsideTouch(true)
                    .dismissOnInsideTouch(false)
                    .gravity(Gravity.BOTTOM)
                    .animated(true)
                    .transparentOverlay(false)
                    .build()

                tooltip.show()
            }
        })

        holder.rlMain.setOnClickListener(object : View.OnClickListener {

            override fun onClick(view: View) {

                // The position is the one captured when the row was bound. It is stored on the
                // activity before the detail screen is launched.
                activity!!.selectedPostion = position

                val intent = Intent(activity, ActivityApprovalDetail::class.java)
                // The record is cast to Serializable to travel as the USER_APPROVAL extra.
                intent.putExtra("USER_APPROVAL", userApproval as Serializable)

                // Scene transitions need API 21 (Lollipop). The image and name are paired with the
                // names USER_IMAGE and USER_NAME, and the detail screen is started with those
                // options.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    val pairImg = Pair<View, String>(holder.ivUserImg, "USER_IMAGE")
                    val pairName = Pair<View, String>(holder.tvName, "USER_NAME")

                    val options = ActivityOptions.makeSceneTransitionAnimation(activity, pairImg, pairName)
                    if (activity != null)
                        activity!!.startActivityForResult(intent, activity!!.LOAD_APPROVAL_DETAIL, options.toBundle())
                } else {
                    // On older versions the detail screen starts with the same request code and a
                    // right-to-left slide instead.
                    activity!!.startActivityForResult(intent, activity!!.LOAD_APPROVAL_DETAIL)
                    activity!!.overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left)
                }
            }
        })
    }

    /**
     * The child views are looked up once per holder. The class is inner so it can read appData's
     * regular font, and when appData is null the typeface is set to null.
     */
    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val rlMain: RelativeLayout
        val ivUserImg: SelectableRoundedImageView
        val tvName: TextView
        val tvCompanyName: TextView
        val tvTime: TextView
        val ivProductType: ImageView

        init {
            rlMain = itemView.findViewById(R.id.rlMain)
            ivUserImg = itemView.findViewById(R.id.ivUserImg)
            tvName = itemView.findViewById(R.id.tvName)
            tvName.typeface = appData?.fontRegular

            tvCompanyName = itemView.findViewById(R.id.tvCompanyName)
            tvCompanyName.typeface = appData?.fontRegular

            tvTime = itemView.findViewById(R.id.tvTime)
            tvTime.typeface = appData?.fontRegular
            ivProductType = itemView.findViewById(R.id.ivProductType)
        }
    }


}
