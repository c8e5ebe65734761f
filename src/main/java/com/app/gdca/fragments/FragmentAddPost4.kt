/*
 * Shows the last step of creating or editing a post: a read-only preview built from the values the
 * user entered in ActivityAddPost, and a Done button that sends them to the server. onCreateView
 * inflates the layout and loads the signed-in user. Each time the page becomes visible, initUi
 * binds and fills two parallel previews, a card style and a list style. groupAttributeData then
 * folds the selected attributes into one row per category, and loadAttributes draws the full
 * attribute table. Done calls addPostNew or editPost, chosen by the activity's isEditPost flag. A
 * 401 reply starts a token refresh, and getRefreshedToken repeats whichever call callAction
 * recorded.
 */
package com.app.gdca.fragments

import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.CardView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.app.gdca.ActivityAddPost
import com.app.gdca.AppConstants
import com.app.gdca.R
import com.app.gdca.TokenCallBack
import com.app.gdca.model.Attributes
import com.app.gdca.model.UserData
import com.app.gdca.util.Validator
import com.bumptech.glide.Glide
import com.joooonho.SelectableRoundedImageView
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams

import cz.msebera.android.httpclient.Header

import java.nio.charset.Charset
import java.util.Date

import org.json.JSONObject

/**
 * Preview and submit page of the add/edit post flow. It keeps no post data of its own: every field
 * it shows or sends is read from the host ActivityAddPost at the moment it is needed. The host
 * must therefore be an ActivityAddPost, or each cast fails.
 */
class FragmentAddPost4 : FragmentBase(), TokenCallBack {

    companion object {
        /**
         * Takes no arguments, because all input comes from the host activity and not from fragment
         * arguments.
         */
        fun createInstance(): FragmentAddPost4 {
            return FragmentAddPost4()
        }
    }

    private lateinit var tvName: TextView
    private lateinit var tvCountry: TextView
    private lateinit var tvDescription: TextView
    private lateinit var tvTime: TextView
    private lateinit var tvStatus: TextView
    private lateinit var tvSupply: TextView
    private lateinit var ivUserImg: SelectableRoundedImageView
    private lateinit var rlAnimate: RelativeLayout
    private lateinit var tvCompanyName: TextView
    private lateinit var btnSubmit: Button
    private lateinit var user: UserData
    /**
     * Holds the name of the last request started, "AddPostNew" or "EditPost", so that
     * getRefreshedToken can repeat the same request after a token refresh. While it is still
     * empty, a refresh falls through to editPost.
     */
    private var callAction = ""
    private lateinit var ivProductType: ImageView

    private lateinit var card1: CardView
    private lateinit var card2: CardView
    private lateinit var card3: CardView
    private lateinit var card4: CardView
    private lateinit var ivImg1: ImageView
    private lateinit var ivImg2: ImageView
    private lateinit var ivImg3: ImageView
    private lateinit var ivImg4: ImageView
    private lateinit var tvShape: TextView
    private lateinit var tvSize: TextView
    private lateinit var tvDiamondCut: TextView
    private lateinit var tvColor: TextView
    private lateinit var tvShapeVal: TextView
    private lateinit var tvSizeVal: TextView
    private lateinit var tvDiamondCutVal: TextView
    private lateinit var tvColorVal: TextView
    private lateinit var llAttributes: LinearLayout
    private lateinit var llDetail: LinearLayout
    private lateinit var llAttr1: LinearLayout
    private lateinit var llAttr2: LinearLayout
    private lateinit var llAttr3: LinearLayout
    private lateinit var llAttr4: LinearLayout
    private lateinit var tvCount1: TextView
    private lateinit var tvCount2: TextView
    private lateinit var tvCount3: TextView
    private lateinit var tvCount4: TextView
    /**
     * The *List views mirror the card-style views above with the same data in the list-style
     * preview; each value is written to both sets.
     */
    private lateinit var tvNameList: TextView
    private lateinit var tvCountryList: TextView
    private lateinit var tvDescriptionList: TextView
    private lateinit var tvTimeList: TextView
    private lateinit var tvStatusList: TextView
    private lateinit var tvSupplyList: TextView
    private lateinit var ivUserImgList: SelectableRoundedImageView
    private lateinit var ivProductTypeList: ImageView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        layoutView = inflater.inflate(R.layout.fragment_add_post4, null)
        // Registers this fragment as the TokenCallBack, so a finished token refresh arrives at
        // getRefreshedToken.
        setTokenCallBack(this)
        // Must run before the page is first shown, because initUi reads the lateinit user set here
        // and would throw if it were still unset.
        initData()
        return layoutView
    }

    /**
     * initUi runs on every switch to visible, not once, so the preview reflects whatever the user
     * changed on the earlier steps since the last visit. Views are looked up again and all texts
     * are rewritten each time.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            initUi()
        }
    }

    /**
     * Stores the new token first, because addPostNew and editPost read libFile.token when they
     * build their Authorization header. Then it repeats the request named by callAction.
     */
    override fun getRefreshedToken(result: String) {
        libFile?.setToken(result)
        if (callAction.equals("AddPostNew", ignoreCase = true)) {
            addPostNew()
        } else
            editPost()
    }

    override fun initData() {
        super.initData()
        // Both !! assertions throw if the fragment is detached or no current user is stored.
        user = libFile!!.getCurrentUser(activity!!)!!
    }

    private fun initUi() {
        rlAnimate = layoutView?.findViewById(R.id.rlAnimation) as RelativeLayout
        btnSubmit = layoutView?.findViewById(R.id.btnDone) as Button
        btnSubmit.typeface = appData?.fontRegular
        // Add or edit is decided on each click from the activity's flag, not when the view was
        // built.
        btnSubmit.setOnClickListener {
            if ((activity as ActivityAddPost).isEditPost)
                editPost()
            else
                addPostNew()
        }

        /*Post Card*/
        ivUserImg = layoutView?.findViewById(R.id.ivUserImg) as SelectableRoundedImageView
        // The stored profilePicture is a relative path joined to URL_BASE_IMAGE and drawn with the
        // shared circular options; the card and the list preview each load it separately.
        Glide.with(activity!!)
                .asBitmap()
                .load(AppConstants.URL_BASE_IMAGE + user.profilePicture)
                .apply(requestOptionsCircle!!)
                .into(ivUserImg)

        ivUserImgList = layoutView?.findViewById(R.id.ivUserImgList) as SelectableRoundedImageView
        Glide.with(activity!!)
                .asBitmap()
                .load(AppConstants.URL_BASE_IMAGE + user.profilePicture)
                .apply(requestOptionsCircle!!)
                .into(ivUserImgList)

        ivProductType = layoutView?.findViewById(R.id.ivProductType) as ImageView
        // SRC_IN tinting repaints the icon's opaque pixels in colorPrimary, so each product icon
        // set below shows in the same color.
        ivProductType.setColorFilter(ContextCompat.getColor(activity!!, R.color.colorPrimary), PorterDuff.Mode.SRC_IN)
        ivProductTypeList = layoutView?.findViewById(R.id.ivProductTypeList) as ImageView
        ivProductTypeList.setColorFilter(ContextCompat.getColor(activity!!, R.color.colorPrimary), PorterDuff.Mode.SRC_IN)

        // Picks the same product icon for both previews. A productId that matches none of these
        // constants leaves whatever drawable the layout already had.
        if ((activity as ActivityAddPost).productId ==AppConstants.SMALL_DIAMOND){
            ivProductType.setImageDrawable(ContextCompat.getDrawable(activity!!, R.drawable.icon_small_diamond))
            ivProductTypeList.setImageDrawable(ContextCompat.getDrawable(activity!!, R.drawable.icon_small_diamond))
        }else if ((activity as ActivityAddPost).productId ==AppConstants.MID_DIAMOND){
            ivProductType.setImageDrawable(ContextCompat.getDrawable(activity!!, R.drawable.icon_mid_diamond))
            ivProductTypeList.setImageDrawable(ContextCompat.getDrawable(activity!!, R.drawable.icon_mid_diamond))
        }else if ((activity as ActivityAddPost).productId ==AppConstants.LARGE_DIAMOND){
            ivProductType.setImageDrawable(ContextCompat.getDrawable(activity!!, R.drawable.icon_large_diamond_purple))
            ivProductTypeList.setImageDrawable(ContextCompat.getDrawable(activity!!, R.drawable.icon_large_diamond_purple))
        }else if ((activity as ActivityAddPost).productId ==AppConstants.CVD){
            ivProductType.setImageDrawable(ContextCompat.getDrawable(activity!!, R.drawable.icon_cvd))
            ivProductTypeList.setImageDrawable(ContextCompat.getDrawable(activity!!, R.drawable.icon_cvd))
        }else if ((activity as ActivityAddPost).productId ==AppConstants.CLOSEOUT){
            ivProductType.setImageDrawable(ContextCompat.getDrawable(activity!!, R.drawable.icon_closeout))
            ivProductTypeList.setImageDrawable(ContextCompat.getDrawable(activity!!, R.drawable.icon_closeout))
        }else if ((activity as ActivityAddPost).productId ==AppConstants.COLOR_STONE){
            ivProductType.setImageDrawable(ContextCompat.getDrawable(activity!!, R.drawable.icon_colored_stones))
            ivProductTypeList.setImageDrawable(ContextCompat.getDrawable(activity!!, R.drawable.icon_colored_stones))
        }else if ((activity as ActivityAddPost).productId ==AppConstants.JEWELLERY){
            ivProductType.setImageDrawable(ContextCompat.getDrawable(activity!!, R.drawable.icon_jewelery))
            ivProductTypeList.setImageDrawable(ContextCompat.getDrawable(activity!!, R.drawable.icon_jewelery))
        }else if ((activity as ActivityAddPost).productId ==AppConstants.OTHER){
            ivProductType.setImageDrawable(ContextCompat.getDrawable(activity!!, R.drawable.icon_other))
            ivProductTypeList.setImageDrawable(ContextCompat.getDrawable(activity!!, R.drawable.icon_other))
        }

        tvName = layoutView?.findViewById(R.id.tvName) as TextView
        tvName.typeface = appData?.fontRegular
        tvName.text = user.name
        tvNameList = layoutView?.findViewById(R.id.tvNameList) as TextView
        tvNameList.typeface = appData?.fontRegular
        tvNameList.text = user.name

        // The time and company texts are only styled here; they are filled further down inside a
        // try block, after the image cards.
        tvTime = layoutView?.findViewById(R.id.tvTime) as TextView
        tvTime.typeface = appData?.fontRegular
        tvCompanyName = layoutView?.findViewById(R.id.tvCompanyName) as TextView
        tvCompanyName.typeface = appData?.fontRegular
        tvTimeList = layoutView?.findViewById(R.id.tvTimeList) as TextView
        tvTimeList.typeface = appData?.fontRegular

        tvCountry = layoutView?.findViewById(R.id.tvCountry) as TextView
        tvCountry.typeface = appData?.fontRegular
        // Shows as "region, country", e.g. region "North" and country "Spain" give "North, Spain".
        tvCountry.text = "${user.region}, ${user.country}"

        tvCountryList = layoutView?.findViewById(R.id.tvCountryList) as TextView
        tvCountryList.typeface = appData?.fontRegular
        tvCountryList.text = "${user.region}, ${user.country}"

        tvDescription = layoutView?.findViewById(R.id.tvDescription) as TextView
        tvDescription.typeface = appData?.fontRegular
        tvDescription.text = (activity as ActivityAddPost).description

        tvDescriptionList = layoutView?.findViewById(R.id.tvDescriptionList) as TextView
        tvDescriptionList.typeface = appData?.fontRegular
        tvDescriptionList.text = (activity as ActivityAddPost).description

        tvStatus = layoutView?.findViewById(R.id.tvStatus) as TextView
        tvStatus.typeface = appData?.fontRegular
        // A new or edited post is always previewed as Active in green, matching the "status" value
        // that both submit methods send.
        tvStatus.text = "Active"
        tvStatus.setTextColor(Color.parseColor("#088100"))

        tvStatusList = layoutView?.findViewById(R.id.tvStatusList) as TextView
        tvStatusList.typeface = appData?.fontRegular
        tvStatusList.text = "Active"
        tvStatusList.setTextColor(Color.parseColor("#088100"))

        tvSupply = layoutView?.findViewById(R.id.tvSupply) as TextView
        tvSupply.typeface = appData?.fontRegular
        tvSupply.text = (activity as ActivityAddPost).demandOrSupply

        tvSupplyList = layoutView?.findViewById(R.id.tvSupplyList) as TextView
        tvSupplyList.typeface = appData?.fontRegular
        tvSupplyList.text = (activity as ActivityAddPost).demandOrSupply

        card1 = layoutView?.findViewById(R.id.card1) as CardView
        card2 = layoutView?.findViewById(R.id.card2) as CardView
        card3 = layoutView?.findViewById(R.id.card3) as CardView
        card4 = layoutView?.findViewById(R.id.card4) as CardView
        ivImg1 = layoutView?.findViewById(R.id.ivImg1) as ImageView
        ivImg2 = layoutView?.findViewById(R.id.ivImg2) as ImageView
        ivImg3 = layoutView?.findViewById(R.id.ivImg3) as ImageView
        ivImg4 = layoutView?.findViewById(R.id.ivImg4) as ImageView
        // Each of the four image slots uses the same order: a newly picked local file wins,
        // decoded straight from disk. Otherwise a non-empty server image name is loaded by Glide
        // from URL_BASE_IMAGE. If there is neither, the card is hidden.
        if ((activity as ActivityAddPost).imageFile1 != null) {
            card1.visibility = View.VISIBLE
            val myBitmap = BitmapFactory.decodeFile((activity as ActivityAddPost).imageFile1?.absolutePath)
            ivImg1.setImageBitmap(myBitmap)
        } else if ((activity as ActivityAddPost).imageOne != "") {
            card1.visibility = View.VISIBLE
            Glide.with(this)
                    .asBitmap()
                    .load(AppConstants.URL_BASE_IMAGE + (activity as ActivityAddPost).imageOne)
                    .apply(requestOptions!!)
                    .into(ivImg1)
        } else {
            card1.visibility = View.GONE
        }

        if ((activity as ActivityAddPost).imageFile2 != null) {
            card2.visibility = View.VISIBLE
            val myBitmap = BitmapFactory.decodeFile((activity as ActivityAddPost).imageFile2?.absolutePath)
            ivImg2.setImageBitmap(myBitmap)
        } else if ((activity as ActivityAddPost).imageTwo != "") {
            card2.visibility = View.VISIBLE
            Glide.with(this)
                    .asBitmap()
                    .load(AppConstants.URL_BASE_IMAGE + (activity as ActivityAddPost).imageTwo)
                    .apply(requestOptions!!)
                    .into(ivImg2)
        } else {
            card2.visibility = View.GONE
        }

        if ((activity as ActivityAddPost).imageFile3 != null) {
            card3.visibility = View.VISIBLE
            val myBitmap = BitmapFactory.decodeFile((activity as ActivityAddPost).imageFile3?.absolutePath)
            ivImg3.setImageBitmap(myBitmap)
        } else if ((activity as ActivityAddPost).imageThree != "") {
            card3.visibility = View.VISIBLE
            Glide.with(this)
                    .asBitmap()
                    .load(AppConstants.URL_BASE_IMAGE + (activity as ActivityAddPost).imageThree)
                    .apply(requestOptions!!)
                    .into(ivImg3)
        } else {
            card3.visibility = View.GONE
        }

        if ((activity as ActivityAddPost).imageFile4 != null) {
            card4.visibility = View.VISIBLE
            val myBitmap = BitmapFactory.decodeFile((activity as ActivityAddPost).imageFile4?.absolutePath)
            ivImg4.setImageBitmap(myBitmap)
        } else if ((activity as ActivityAddPost).imageFour != "") {
            card4.visibility = View.VISIBLE
            Glide.with(this)
                    .asBitmap()
                    .load(AppConstants.URL_BASE_IMAGE + (activity as ActivityAddPost).imageFour)
                    .apply(requestOptions!!)
                    .into(ivImg4)
        } else {
            card4.visibility = View.GONE
        }

        try {
            // The time shown is now, because the post has no server timestamp yet. The list
            // preview joins it with the company, e.g. "<formatted date> | <company>". If
            // formatting throws, all three views keep their earlier text.
            tvTime.text = Validator.getFormattedDate(activity!!, Date().time)
            tvTimeList.text = "${Validator.getFormattedDate(activity!!, Date().time)} | ${user.company}"
            tvCompanyName.text = user.company
        } catch (e: Exception) {
            e.printStackTrace()
        }

        llAttributes = layoutView?.findViewById(R.id.llAttributes) as LinearLayout
        llDetail = layoutView?.findViewById(R.id.llDetail) as LinearLayout
        llAttr1 = layoutView?.findViewById(R.id.llAttr1) as LinearLayout
        llAttr2 = layoutView?.findViewById(R.id.llAttr2) as LinearLayout
        llAttr3 = layoutView?.findViewById(R.id.llAttr3) as LinearLayout
        llAttr4 = layoutView?.findViewById(R.id.llAttr4) as LinearLayout

        tvShape = layoutView?.findViewById(R.id.tvShape) as TextView
        tvShape.typeface = appData?.fontRegular
        tvSize = layoutView?.findViewById(R.id.tvSize) as TextView
        tvSize.typeface = appData?.fontRegular
        tvDiamondCut = layoutView?.findViewById(R.id.tvDiamondCut) as TextView
        tvDiamondCut.typeface = appData?.fontRegular
        tvColor = layoutView?.findViewById(R.id.tvColor) as TextView
        tvColor.typeface = appData?.fontRegular
        tvShapeVal = layoutView?.findViewById(R.id.tvShapeVal) as TextView
        tvShapeVal.typeface = appData?.fontRegular
        tvSizeVal = layoutView?.findViewById(R.id.tvSizeVal) as TextView
        tvSizeVal.typeface = appData?.fontRegular
        tvDiamondCutVal = layoutView?.findViewById(R.id.tvDiamondCutVal) as TextView
        tvDiamondCutVal.typeface = appData?.fontRegular
        tvColorVal = layoutView?.findViewById(R.id.tvColorVal) as TextView
        tvColorVal.typeface = appData?.fontRegular

        tvCount1 = layoutView?.findViewById(R.id.tvCount1) as TextView
        tvCount1.typeface = appData?.fontRegular
        tvCount2 = layoutView?.findViewById(R.id.tvCount2) as TextView
        tvCount2.typeface = appData?.fontRegular
        tvCount3 = layoutView?.findViewById(R.id.tvCount3) as TextView
        tvCount3.typeface = appData?.fontRegular
        tvCount4 = layoutView?.findViewById(R.id.tvCount4) as TextView
        tvCount4.typeface = appData?.fontRegular

        // Runs last, after every view it writes to has been bound above.
        groupAttributeData()
    }

    /**
     * Builds the list of category rows for the preview. Selected attributes are sorted and merged
     * so that each category appears once, with its other values attached. Optional carat, stone
     * and price ranges are then appended as extra rows. The first four rows go into the fixed
     * summary rows, and all rows go to loadAttributes.
     */
    private fun groupAttributeData() {
        var currentTitle = ""
        val alCategories = ArrayList<Attributes>()
        val alAttributes = ArrayList<Attributes>()
        var totalCount = 0
        // With no selected attributes the grouping is skipped, but range rows can still be added
        // below, and llDetail stays as the layout or an earlier visit left it until the empty
        // check.
        if ((activity as ActivityAddPost).hashAttributes.size > 0) {
            for ((key, value) in (activity as ActivityAddPost).hashAttributes) {
                alAttributes.add(value)
            }
            Log.v("IDM", "ADD POST 4 : ATTRIBUTE SIZE : ${(activity as ActivityAddPost).hashAttributes.size} ==> ${alAttributes.size}")
            // Kotlin's sortedWith is stable, so sorting by id, then title, then category title
            // gives a final order by category title, ties by title, then by id. Members of one
            // category are therefore next to each other, which the merge loop needs.
            val alById = alAttributes.sortedWith(compareBy<Attributes> { it.id })
            var alSorted = alById.sortedWith(compareBy<Attributes> { it.title })
            alSorted = alSorted.sortedWith(compareBy<Attributes> { it.category.title })
            Log.v("IDM", "ADD POST 4 : ATTRIBUTE SIZE : ${alAttributes.size} => ${alSorted.size} => ${alSorted.size}")
            // Shown here, but hidden again further down if no rows result.
            llDetail.visibility = View.VISIBLE
            // Attributes of the same category are merged into the first one of that category.
            // That first one is the activity's own object, so what an earlier visit merged into
            // it is cleared first.
            for (data in alSorted.withIndex()) {
                // Example: sorted [Color/D, Shape/Oval, Shape/Round]. D opens Color with count 0.
                // Oval opens Shape, and D's count is set to 0. Round matches Shape, so the count
                // becomes 1, "Round" is appended to Oval's values, and because it is the last
                // index, Oval's count is set to 1.
                if (currentTitle.equals(data.value.category.title, true)) {
                    totalCount += 1
                    // The !! makes a null title on any merged attribute throw. Only the first of
                    // each category may have a null title, since its title is never appended.
                    alCategories[alCategories.size - 1].alAttrVals.add(data.value.title!!)
                    // The last item gets no later category change to store its group's count, so
                    // the count is stored here when the last index is reached.
                    if (data.index == (activity as ActivityAddPost).hashAttributes.size - 1)
                        alCategories[alCategories.size - 1].totalCount = totalCount
                } else {
                    // A new category closes the previous group by writing its collected count to
                    // the previous row.
                    if (alCategories.size != 0)
                        alCategories[alCategories.size - 1].totalCount = totalCount
                    totalCount = 0
                    currentTitle = data.value.category.title
                    data.value.alAttrVals.clear()
                    data.value.totalCount = 0
                    alCategories.add(data.value)
                }
            }
        }
        for(attribute in alCategories){
            val finalList = attribute.alAttrVals.distinct()
            Log.v("IDM", "ADD POST 4 : ATTRIBUTE SIZE 123 : ${attribute.alAttrVals.size}")
        }
        // add min max value
        if ((activity as ActivityAddPost).caratMin != "" || (activity as ActivityAddPost).caratMax != "") {
            val attribute = Attributes()
            attribute.category.title = getString(R.string.txt_carat_wt)
            attribute.title = "${(activity as ActivityAddPost).caratMin} - ${(activity as ActivityAddPost).caratMax} ct"
            alCategories.add(attribute)
        }
        if ((activity as ActivityAddPost).stoneMin != "" || (activity as ActivityAddPost).stoneMax != "") {
            val attribute = Attributes()
            attribute.category.title = getString(R.string.txt_no_stones)
            attribute.title = "${(activity as ActivityAddPost).stoneMin} - ${(activity as ActivityAddPost).stoneMax} pcs"
            alCategories.add(attribute)
        }
        if ((activity as ActivityAddPost).minPrice != "" || (activity as ActivityAddPost).maxPrice != "") {
            val attribute = Attributes()
            attribute.category.title = getString(R.string.txt_price)
            // Gives e.g. "$100 - $500" for minPrice "100" and maxPrice "500"; an empty end still
            // keeps its dollar sign.
            attribute.title = "$" + "${(activity as ActivityAddPost).minPrice} - ${"$"}${(activity as ActivityAddPost).maxPrice}"
            alCategories.add(attribute)
        }
        // No attributes and no ranges: the whole detail block is hidden and neither the summary
        // rows nor the table are built.
        if (alCategories.size == 0) {
            llDetail.visibility = View.GONE
            return
        }
        // Row one is never hidden here, since at least one row exists past the check above. A "+n"
        // badge shows how many more values the category has, e.g. "+1" for Oval with Round.
        if (alCategories.size > 0) {
            tvShape.text = alCategories[0].category.title
            tvShapeVal.text = alCategories[0].title
            if (alCategories[0].totalCount > 0) {
                tvCount1.visibility = View.VISIBLE
                tvCount1.text = "+" + alCategories[0].totalCount
            }
        }
        // Rows two to four show the next categories; with fewer categories, the unused summary
        // rows are hidden.
        if (alCategories.size > 1) {
            tvSize.text = alCategories[1].category.title
            tvSizeVal.text = alCategories[1].title
            if (alCategories[1].totalCount > 0) {
                tvCount2.visibility = View.VISIBLE
                tvCount2.text = "+" + alCategories[1].totalCount
            }
        } else {
            llAttr2.visibility = View.GONE
        }
        if (alCategories.size > 2) {
            tvDiamondCut.text = alCategories[2].category.title
            tvDiamondCutVal.text = alCategories[2].title
            if (alCategories[2].totalCount > 0) {
                tvCount3.visibility = View.VISIBLE
                tvCount3.text = "+" + alCategories[2].totalCount
            }
        } else {
            llAttr3.visibility = View.GONE
        }
        if (alCategories.size > 3) {
            tvColor.text = alCategories[3].category.title
            tvColorVal.text = alCategories[3].title
            if (alCategories[3].totalCount > 0) {
                tvCount4.visibility = View.VISIBLE
                tvCount4.text = "+" + alCategories[3].totalCount
            }
        } else {
            llAttr4.visibility = View.GONE
        }
        loadAttributes(alCategories)
    }

    /**
     * Rebuilds the full attribute table, one inflated row per category. The category title is on
     * the left; the first value is on the right, followed by the merged values, each after a "  |
     * " separator, e.g. "Oval  |  Round".
     */
    private fun loadAttributes(alAttributes: ArrayList<Attributes>) {
        // Clears rows from an earlier visit first; otherwise each time the page became visible,
        // another copy of the table would be appended.
        llAttributes.removeAllViews()
        for (data in alAttributes.withIndex()) {
            val inflater: LayoutInflater = LayoutInflater.from(activity)
            val view = inflater.inflate(R.layout.item_post_attributes, null)
            val llMain = view.findViewById(R.id.llMain) as LinearLayout
            // Rows 0, 2, 4 and so on get the light background, which gives alternating row
            // shading.
            if (data.index % 2 == 0)
                llMain.setBackgroundColor(Color.parseColor("#F9FAFC"))
            val tvCategory = view.findViewById(R.id.tvCategory) as TextView
            tvCategory.typeface = appData?.fontRegular
            tvCategory.text = data.value.category.title
            val tvValue = view.findViewById(R.id.tvValue) as TextView
            tvValue.typeface = appData?.fontRegular
            val value = StringBuilder()
            value.append(data.value.title)
            Log.v("IDM", "ADD POST 4 : ATTRIBUTE SIZE 1 : ${data.index} => ${data.value.alAttrVals.size}")
            // Removes repeated values in place on the shared Attributes object, keeping first-seen
            // order, before they are joined into the text.
            val finalList = data.value.alAttrVals.distinct()
            data.value.alAttrVals.clear()
            data.value.alAttrVals.addAll(finalList)
            for (subData in data.value.alAttrVals) {
                value.append("  |  ")
                value.append(subData)
            }
            tvValue.text = value.toString()
            llAttributes.addView(view)
        }
    }

    /**
     * Sends a new post as multipart form data to URL_ADD_POST. callAction is recorded before
     * anything else, so a 401 reply can be replayed through getRefreshedToken.
     */
    private fun addPostNew() {
        val alAttrId: ArrayList<String> = ArrayList()
        callAction = "AddPostNew"
        for (attr in (activity as ActivityAddPost).hashAttributes) {
            // Ids are collected from the activity's selected map, not from the merged preview
            // rows, so every selected attribute is sent, including the ones folded under a
            // category.
            alAttrId.add(attr.value.id.toString())
        }
        Log.v("IDM", "SELECTED ATTRIBUTES : ${alAttrId.toString()}")
        val client = AsyncHttpClient()
        client.setTimeout(60_000_000)
        // The token is read when the request is built, so a replay after refresh uses the token
        // that getRefreshedToken just stored.
        client.addHeader("Authorization", "Bearer ${libFile?.token}")
        var params = RequestParams()
        try {
            params.put("user_id", libFile?.userId)
            params.put("product_id", (activity as ActivityAddPost).productId)
            params.put("demand_or_supply", (activity as ActivityAddPost).demandOrSupply)
            params.put("description", (activity as ActivityAddPost).description)
            // Optional range values are sent only when non-empty, so the server never receives
            // empty strings for them.
            if ((activity as ActivityAddPost).minPrice != "") {
                params.put("min_price", (activity as ActivityAddPost).minPrice)
            }
            if ((activity as ActivityAddPost).maxPrice != "") {
                params.put("max_price", (activity as ActivityAddPost).maxPrice)
            }
            if ((activity as ActivityAddPost).caratMin != "") {
                params.put("carat_min", (activity as ActivityAddPost).caratMin)
            }
            if ((activity as ActivityAddPost).caratMax != "") {
                params.put("carat_max", (activity as ActivityAddPost).caratMax)
            }
            if ((activity as ActivityAddPost).stoneMin != "") {
                params.put("stone_min", (activity as ActivityAddPost).stoneMin)
            }
            if ((activity as ActivityAddPost).stoneMax != "") {
                params.put("stone_max", (activity as ActivityAddPost).stoneMax)
            }
            // All attribute ids go as one list under a single key.
            params.put("attribute_id", alAttrId)
            params.put("status", "Active")
            // Only slots whose local file exists are uploaded; slots showing an existing server
            // image send nothing here.
            if ((activity as ActivityAddPost).imageFile1?.exists() == true) {
                params.put("image_one", (activity as ActivityAddPost).imageFile1)
            }
            if ((activity as ActivityAddPost).imageFile2?.exists() == true) {
                params.put("image_two", (activity as ActivityAddPost).imageFile2)
            }
            if ((activity as ActivityAddPost).imageFile3?.exists() == true) {
                params.put("image_three", (activity as ActivityAddPost).imageFile3)
            }
            if ((activity as ActivityAddPost).imageFile4?.exists() == true) {
                params.put("image_four", (activity as ActivityAddPost).imageFile4)
            }
        } catch (e: Exception) {
            // A failure while adding params is only logged; the request is still sent with the
            // params added before the failure.
            e.printStackTrace()
        }
        Log.v("IDM", "URL EDIT PROFILE : http://203.0.113.10/api/addpost, \n ${params.toString()}")
        // onStart shows the loading overlay; every outcome below hides it, except a 401, which
        // keeps it during the refresh and replay.
        client.post(AppConstants.URL_ADD_POST, params, object : AsyncHttpResponseHandler() {
            override fun onStart() {
                super.onStart()
                rlAnimate.visibility = View.VISIBLE
            }

            override fun onSuccess(statusCode: Int, headers: Array<out Header>?, responseBody: ByteArray?) {
                rlAnimate.visibility = View.GONE
                try {
                    val responseStr = String(responseBody!!, Charset.forName("UTF-8"))
                    Log.v("IDM", "ADD POST RESPONSE : $responseStr")
                    val jResponse = JSONObject(responseStr)
                    // A successful HTTP reply still counts as failure unless the JSON has
                    // status_code 200; otherwise the server's message is shown. If the body is
                    // missing or not JSON, the error is only logged, and no alert or navigation
                    // follows.
                    if (jResponse.has("status_code") && jResponse.getInt("status_code") == 200) {
                        // Sets the app-wide new-post flag before leaving; editPost does not set
                        // it.
                        appData?.setNewPostAdded(true)
                        goToMainScreen()
                    } else {
                        showOkAlertMessage(getString(R.string.txt_failed), "" + jResponse.getString("message"), false)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(statusCode: Int, headers: Array<out Header>?, responseBody: ByteArray?, error: Throwable?) {
                // 401 is treated as an expired token: the overlay stays up and refreshToken runs,
                // and the request is repeated from getRefreshedToken. Any other failure shows a
                // generic alert.
                if (statusCode == 401) {
                    rlAnimate.visibility = View.VISIBLE
                    refreshToken()
                } else {
                    rlAnimate.visibility = View.GONE
                    showOkAlertMessage(getString(R.string.txt_failed), getString(R.string.txt_something_wrong), false)
                }
                error?.printStackTrace()
                Log.v("IDM", "ADD POST RESPONSE FAILED : " + error?.message + "::" + error?.localizedMessage)
            }
        })
    }

    /**
     * Same form and flow as addPostNew, sent to URL_EDIT_POST, with the post's id and a list of
     * removed images added. callAction "EditPost" makes a 401 replay come back here.
     */
    private fun editPost() {
        val alAttrId: ArrayList<String> = ArrayList()
        callAction = "EditPost"
        for (attr in (activity as ActivityAddPost).hashAttributes) {
            alAttrId.add(attr.value.id.toString())
        }
        Log.v("IDM", "SELECTED ATTRIBUTES : ${alAttrId.toString()}")
        val client = AsyncHttpClient()
        client.setTimeout(60_000_000)
        client.addHeader("Authorization", "Bearer ${libFile?.token}")
        var params = RequestParams()
        try {
            params.put("user_id", libFile?.userId)
            // Identifies which existing post to change, from the post the activity was opened
            // with.
            params.put("post_id", (activity as ActivityAddPost).selectedPost.id)
            params.put("product_id", (activity as ActivityAddPost).productId)
            params.put("demand_or_supply", (activity as ActivityAddPost).demandOrSupply)
            params.put("description", (activity as ActivityAddPost).description)
            if ((activity as ActivityAddPost).minPrice != "") {
                params.put("min_price", (activity as ActivityAddPost).minPrice)
            }
            if ((activity as ActivityAddPost).maxPrice != "") {
                params.put("max_price", (activity as ActivityAddPost).maxPrice)
            }
            if ((activity as ActivityAddPost).caratMin != "") {
                params.put("carat_min", (activity as ActivityAddPost).caratMin)
            }
            if ((activity as ActivityAddPost).caratMax != "") {
                params.put("carat_max", (activity as ActivityAddPost).caratMax)
            }
            if ((activity as ActivityAddPost).stoneMin != "") {
                params.put("stone_min", (activity as ActivityAddPost).stoneMin)
            }
            if ((activity as ActivityAddPost).stoneMax != "") {
                params.put("stone_max", (activity as ActivityAddPost).stoneMax)
            }
            params.put("attribute_id", alAttrId)
            params.put("status", "Active")
            // Sends the activity's list of removed images under deleteImage; new files for any
            // slot go in the image_* keys below, as in addPostNew.
            params.put("deleteImage", (activity as ActivityAddPost).alRemovedImages)
            if ((activity as ActivityAddPost).imageFile1?.exists() == true) {
                params.put("image_one", (activity as ActivityAddPost).imageFile1)
            }
            if ((activity as ActivityAddPost).imageFile2?.exists() == true) {
                params.put("image_two", (activity as ActivityAddPost).imageFile2)
            }
            if ((activity as ActivityAddPost).imageFile3?.exists() == true) {
                params.put("image_three", (activity as ActivityAddPost).imageFile3)
            }
            if ((activity as ActivityAddPost).imageFile4?.exists() == true) {
                params.put("image_four", (activity as ActivityAddPost).imageFile4)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        Log.v("IDM", "URL EDIT PROFILE : http://203.0.113.10/api/editprofile, \n ${params.toString()}")
        client.post(AppConstants.URL_EDIT_POST, params, object : AsyncHttpResponseHandler() {
            override fun onStart() {
                super.onStart()
                rlAnimate.visibility = View.VISIBLE
            }

            override fun onSuccess(statusCode: Int, headers: Array<out Header>?, responseBody: ByteArray?) {
                rlAnimate.visibility = View.GONE
                try {
                    val responseStr = String(responseBody!!, Charset.forName("UTF-8"))
                    Log.v("IDM", "EDIT POST RESPONSE : " + responseStr)
                    val jResponse = JSONObject(responseStr)
                    if (jResponse.has("status_code") && jResponse.getInt("status_code") == 200) {
                        // Unlike addPostNew, a successful edit goes straight back without setting
                        // the new-post flag.
                        goToMainScreen()
                    } else {
                        showOkAlertMessage(getString(R.string.txt_failed), "" + jResponse.getString("message"), false)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(statusCode: Int, headers: Array<out Header>?, responseBody: ByteArray?, error: Throwable?) {
                if (statusCode == 401) {
                    rlAnimate.visibility = View.VISIBLE
                    refreshToken()
                } else {
                    rlAnimate.visibility = View.GONE
                    showOkAlertMessage(getString(R.string.txt_failed), getString(R.string.txt_something_wrong), false)
                }
                error?.printStackTrace()
                Log.v("IDM", "EDIT POST RESPONSE FAILED : " + error?.message + "::" + error?.localizedMessage)
            }
        })
    }
}
