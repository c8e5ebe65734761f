/*
 * Shows eight product options on one page of the sign-up flow, lets the user toggle them, and
 * saves the chosen product codes into the host activity's signUpData before moving its pager on.
 * Three parallel id arrays link each option's layout, label and icon by index, and that index plus
 * one is the product code. Each option's selection lives only in its layout's isSelected flag,
 * which validated() reads back when the button is pressed. In edit-profile mode, the saved
 * comma-separated productInfo is used to preselect options, saved options cannot be toggled, and
 * only newly added codes are stored, in editProductInfo.
 */
package com.app.gdca.fragments

import android.graphics.PorterDuff
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.app.gdca.ActivitySignUp
import com.app.gdca.R

/**
 * Every handler casts activity to ActivitySignUp, so this fragment must be hosted by that activity
 * or the first click throws ClassCastException.
 */
class FragmentProducts : FragmentBase() {
    private lateinit var btnSignUp: Button;
    /**
     * arrTexts, arrImgs and arrLayouts must keep the same length and order, because index i in
     * each refers to the same product, whose code is i + 1.
     */
    private val arrTexts = intArrayOf(
        R.id.tvSmallDiamond,
        R.id.tvMidDiamond,
        R.id.tvLargeDiamond,
        R.id.tvCVD,
        R.id.tvCloseout,
        R.id.tvColorStone,
        R.id.tvJewelery,
        R.id.tvOther
    )

    private val arrImgs = intArrayOf(
        R.id.ivSmallDiamond,
        R.id.ivMidDiamond,
        R.id.ivLargeDiamond,
        R.id.ivCVD,
        R.id.ivCloseout,
        R.id.ivColorStone,
        R.id.ivJewelery,
        R.id.ivOther
    )

    private val arrLayouts = intArrayOf(
        R.id.llSmallDiamond,
        R.id.llMidDiamond,
        R.id.llLargeDiamond,
        R.id.llCVD,
        R.id.llCloseout,
        R.id.llColorStone,
        R.id.llJewelery,
        R.id.llOther
    )

    /**
     * Filled by validated() with a leading comma before each code, e.g. ",1,3"; the button handler
     * removes the first comma with substring(1).
     */
    private var selectedProducts = ""
    /**
     * Same format as selectedProducts, but it holds only codes that are not already in the saved
     * productInfo.
     */
    private var editSelectedProducts = ""
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // The layout is inflated without a parent. The result is kept in layoutView, which every
        // other method reads to find its views.
        layoutView = inflater.inflate(R.layout.fragment_products, null)

        // initUi() looks up views in layoutView, so it must run after the inflate above.
        initData()
        initUi()

        return layoutView
    }

    override fun initData() {
        super.initData()
    }

    private fun initUi() {
        // Every label and icon starts in the unselected color; setUpdateData() recolors the saved
        // ones afterwards.
        for (data in arrTexts) {
            layoutView?.findViewById<TextView>(data)!!.typeface = appData?.getFontRegular()
            layoutView?.findViewById<TextView>(data)!!.setTextColor(
                ContextCompat.getColor(
                    activity!!.applicationContext,
                    R.color.color_vlight_purple
                )
            )
        }

        for (data in arrImgs) {
            layoutView?.findViewById<ImageView>(data)!!.setColorFilter(
                ContextCompat.getColor(
                    activity!!.applicationContext,
                    R.color.color_vlight_purple
                ), PorterDuff.Mode.SRC_IN
            )

        }


        // Each listener captures its own index, so a click toggles the label and icon at that
        // index. The clicked view is the layout itself.
        for ((index, value) in arrLayouts.withIndex()) {
            layoutView?.findViewById<LinearLayout>(value)!!.setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(view: View) {

                    // While editing, products already saved on the profile cannot be toggled
                    if (!(activity as ActivitySignUp).isEditProfile)
                        setSelection(view, index)
                    else {
                        // contains is a substring test on the saved string. With productInfo
                        // "1,3", tapping index 2 (code 3) does nothing, while tapping index 1
                        // (code 2) toggles.
                        if (!(activity as ActivitySignUp).signUpData.productInfo!!.contains((index + 1).toString()))
                            setSelection(view, index)
                    }
                }
            })
        }



        btnSignUp = layoutView?.findViewById<Button>(R.id.btnSignUp)!!
        btnSignUp.typeface = appData?.getFontRegular()

        btnSignUp.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                hideSoftKeyboard()
                // validated() also rebuilds selectedProducts or editSelectedProducts, so it must
                // run before those strings are read below.
                if (validated()) {

                    // In sign-up mode, validated() passing means at least one code was appended,
                    // so substring(1) is safe: ",2,5" becomes "2,5". In edit mode, it can pass
                    // with only saved products selected, which leaves editSelectedProducts empty.
                    // That is why the length is checked and "" is stored instead.
                    if (!(activity as ActivitySignUp).isEditProfile)
                        (activity as ActivitySignUp).signUpData.productInfo =
                            selectedProducts.substring(1)
                    else if (editSelectedProducts.length > 0)
                        (activity as ActivitySignUp).signUpData.editProductInfo =
                            editSelectedProducts.substring(1)
                    else {
                        (activity as ActivitySignUp).signUpData.editProductInfo = ""
                    }
                    (activity as ActivitySignUp).vpSignUp.setCurrentItem(3, true)
                }
            }
        })

        // Preselection runs last, after all views are reset to unselected and the listeners are
        // attached, and only when editing a profile.
        if ((activity as ActivitySignUp).isEditProfile) {
            setUpdateData()
        }
    }

    private fun setUpdateData() {
        var productInfo = (activity as ActivitySignUp).signUpData.productInfo
        // Splitting "2,5" gives ["2", "5"], so setProducts(2) and then setProducts(5) run. A piece
        // that is not an integer makes parseInt throw NumberFormatException.
        var arrProductCodes = productInfo.split(",").toTypedArray()
        for (i in 0 until arrProductCodes.size) {
            Log.v("IDM", "SET UP PRODUCT INFO : " + (i) + " : " + arrProductCodes[i])
            setProducts(Integer.parseInt(arrProductCodes[i]))
        }
    }

    // Product codes are 1-based positions in arrLayouts / arrTexts / arrImgs
    private fun setProducts(productCode: Int) {

        // Each branch marks the layout selected and colors the label and icon at index productCode
        // - 1 with colorPrimary, the same result as selecting through setSelection(). Codes
        // outside 1..8 match no branch and are ignored.
        when (productCode) {

            1 -> {
                layoutView?.findViewById<LinearLayout>(arrLayouts[0])!!.isSelected = true
                layoutView?.findViewById<TextView>(arrTexts[0])!!.setTextColor(
                    ContextCompat.getColor(
                        activity!!.applicationContext,
                        R.color.colorPrimary
                    )
                )
                layoutView?.findViewById<ImageView>(arrImgs[0])!!.setColorFilter(
                    ContextCompat.getColor(activity!!.applicationContext, R.color.colorPrimary),
                    PorterDuff.Mode.SRC_IN
                )
            }

            2 -> {
                layoutView?.findViewById<LinearLayout>(arrLayouts[1])!!.isSelected = true
                layoutView?.findViewById<TextView>(arrTexts[1])!!.setTextColor(
                    ContextCompat.getColor(
                        activity!!.applicationContext,
                        R.color.colorPrimary
                    )
                )
                layoutView?.findViewById<ImageView>(arrImgs[1])!!.setColorFilter(
                    ContextCompat.getColor(activity!!.applicationContext, R.color.colorPrimary),
                    PorterDuff.Mode.SRC_IN
                )

            }

            3 -> {
                layoutView?.findViewById<LinearLayout>(arrLayouts[2])!!.isSelected = true
                layoutView?.findViewById<TextView>(arrTexts[2])!!.setTextColor(
                    ContextCompat.getColor(
                        activity!!.applicationContext,
                        R.color.colorPrimary
                    )
                )
                layoutView?.findViewById<ImageView>(arrImgs[2])!!.setColorFilter(
                    ContextCompat.getColor(activity!!.applicationContext, R.color.colorPrimary),
                    PorterDuff.Mode.SRC_IN
                )

            }

            4 -> {
                layoutView?.findViewById<LinearLayout>(arrLayouts[3])!!.isSelected = true
                layoutView?.findViewById<TextView>(arrTexts[3])!!.setTextColor(
                    ContextCompat.getColor(
                        activity!!.applicationContext,
                        R.color.colorPrimary
                    )
                )
                layoutView?.findViewById<ImageView>(arrImgs[3])!!.setColorFilter(
                    ContextCompat.getColor(activity!!.applicationContext, R.color.colorPrimary),
                    PorterDuff.Mode.SRC_IN
                )

            }

            5 -> {
                layoutView?.findViewById<LinearLayout>(arrLayouts[4])!!.isSelected = true
                layoutView?.findViewById<TextView>(arrTexts[4])!!.setTextColor(
                    ContextCompat.getColor(
                        activity!!.applicationContext,
                        R.color.colorPrimary
                    )
                )
                layoutView?.findViewById<ImageView>(arrImgs[4])!!.setColorFilter(
                    ContextCompat.getColor(activity!!.applicationContext, R.color.colorPrimary),
                    PorterDuff.Mode.SRC_IN
                )
            }

            6 -> {
                layoutView?.findViewById<LinearLayout>(arrLayouts[5])!!.isSelected = true
                layoutView?.findViewById<TextView>(arrTexts[5])!!.setTextColor(
                    ContextCompat.getColor(
                        activity!!.applicationContext,
                        R.color.colorPrimary
                    )
                )
                layoutView?.findViewById<ImageView>(arrImgs[5])!!.setColorFilter(
                    ContextCompat.getColor(activity!!.applicationContext, R.color.colorPrimary),
                    PorterDuff.Mode.SRC_IN
                )
            }

            7 -> {
                layoutView?.findViewById<LinearLayout>(arrLayouts[6])!!.isSelected = true
                layoutView?.findViewById<TextView>(arrTexts[6])!!.setTextColor(
                    ContextCompat.getColor(
                        activity!!.applicationContext,
                        R.color.colorPrimary
                    )
                )
                layoutView?.findViewById<ImageView>(arrImgs[6])!!.setColorFilter(
                    ContextCompat.getColor(activity!!.applicationContext, R.color.colorPrimary),
                    PorterDuff.Mode.SRC_IN
                )
            }

            8 -> {
                layoutView?.findViewById<LinearLayout>(arrLayouts[7])!!.isSelected = true
                layoutView?.findViewById<TextView>(arrTexts[7])!!.setTextColor(
                    ContextCompat.getColor(
                        activity!!.applicationContext,
                        R.color.colorPrimary
                    )
                )
                layoutView?.findViewById<ImageView>(arrImgs[7])!!.setColorFilter(
                    ContextCompat.getColor(activity!!.applicationContext, R.color.colorPrimary),
                    PorterDuff.Mode.SRC_IN
                )
            }
        }
    }

    /**
     * Reads the clicked layout's isSelected flag to choose the direction, flips it, and sets the
     * label and icon at index to colorPrimary when selected or color_vlight_purple when not.
     */
    private fun setSelection(ll: View, index: Int) {
        if (ll.isSelected) {
            ll.isSelected = false
            layoutView?.findViewById<TextView>(arrTexts[index])!!.setTextColor(
                ContextCompat.getColor(
                    activity!!.applicationContext,
                    R.color.color_vlight_purple
                )
            )
            layoutView?.findViewById<ImageView>(arrImgs[index])!!.setColorFilter(
                ContextCompat.getColor(
                    activity!!.applicationContext,
                    R.color.color_vlight_purple
                ), PorterDuff.Mode.SRC_IN
            )
        } else {
            ll.isSelected = true
            layoutView?.findViewById<TextView>(arrTexts[index])!!.setTextColor(
                ContextCompat.getColor(
                    activity!!.applicationContext,
                    R.color.colorPrimary
                )
            )
            layoutView?.findViewById<ImageView>(arrImgs[index])!!.setColorFilter(
                ContextCompat.getColor(
                    activity!!.applicationContext,
                    R.color.colorPrimary
                ), PorterDuff.Mode.SRC_IN
            )
        }
    }

    // Collects the selected product codes as ",1,3,..."; while editing only newly added ones
    private fun validated(): Boolean {
        // Becomes true when any layout is selected, saved ones included, so an edit with no new
        // additions still passes.
        var isSelected = false
        var sb = StringBuilder()
        for ((index, value) in arrLayouts.withIndex()) {
            if (layoutView?.findViewById<LinearLayout>(value)!!.isSelected) {

                if (!(activity as ActivitySignUp).isEditProfile) {
                    sb.append(",")
                    sb.append((index + 1).toString())
                } else {
                    // Uses the same substring check as the click handler, so saved codes are
                    // skipped. With saved "1,3" and codes 1, 3 and 6 selected, sb ends as ",6".
                    if (!(activity as ActivitySignUp).signUpData.productInfo!!.contains((index + 1).toString())) {
                        sb.append(",")
                        sb.append((index + 1).toString())
                    }
                }
                isSelected = true
            }
        }

        // Only the string for the current mode is replaced; the other one keeps whatever value it
        // had.
        if (!(activity as ActivitySignUp).isEditProfile)
            selectedProducts = sb.toString()
        else
            editSelectedProducts = sb.toString()

        // With nothing selected, a snack bar is shown on llPicker and false is returned, so the
        // button handler neither stores data nor changes the page.
        if (!isSelected) {
            if (layoutView == null)
                throw NullPointerException()
            showSnackBar(layoutView!!.findViewById(R.id.llPicker), getString(R.string.txt_err_select_product_add))
            return false
        }
        return true
    }

    companion object {
        /**
         * Takes no arguments; the fragment reads everything it needs from the host activity's
         * signUpData and isEditProfile.
         */
        fun createInstance(): FragmentProducts {
            return FragmentProducts()
        }
    }
}
