/*
 * First step of adding or editing a post, shown inside ActivityAddPost. It shows a card for each
 * product category the current user is approved for and lets them pick one category and choose
 * Demand or Supply. Each choice is written straight into the hosting activity's productId,
 * selectedProduct, demandOrSupply and hashAttributes. Next moves the activity's pager to page 1
 * only once productId is non-zero. In edit mode the saved product is preselected and cannot be
 * changed, and the saved Demand or Supply choice is restored.
 */
package com.app.gdca.fragments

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
import android.widget.TextView

import com.app.gdca.ActivityAddPost
import com.app.gdca.R
import com.app.gdca.model.Category
import com.app.gdca.model.UserData

class FragmentAddPost1 : FragmentBase() {

    private lateinit var btnDemand: Button
    private lateinit var btnSupply: Button
    private lateinit var btnNext: Button
    private lateinit var user: UserData

    /**
     * The four id arrays are parallel: index i in each refers to the same category, in the order
     * small, mid, large, CVD, closeout, color stone, jewelry, other. setProducts and setSelection
     * depend on this shared order.
     */
    private val arrCardLayouts = intArrayOf(
        R.id.cvSmallDiamond,
        R.id.cvMidDiamond,
        R.id.cvLargeDiamond,
        R.id.cvCVD,
        R.id.cvCloseout,
        R.id.cvColorStone,
        R.id.cvJewelery,
        R.id.cvOther
    )

    private val arrImgs = intArrayOf(
        R.id.ivSmallDiamond,
        R.id.ivMidDiamond,
        R.id.ivLargeDiamond,
        R.id.ivCVD,
        R.id.ivCloseout,
        R.id.ivColorStone,
        R.id.ivJewelry,
        R.id.ivOther
    )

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
     * Holds 1 to 8, set by getSelectedProduct from the tapped layout's id. It keeps its previous
     * value if the id matches none of the eight.
     */
    private var productType: Int = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {


        super.onCreateView(inflater, container, savedInstanceState)

        layoutView = inflater.inflate(R.layout.fragment_add_post1, null)
        // initData must run before initUi, because initUi reads user.
        initData()
        initUi()

        return layoutView
    }

    override fun initData() {
        super.initData()

        // The !! throws if libFile is null or no current user is returned.
        user = libFile?.getCurrentUser(activity!!)!!
    }

    private fun initUi() {
        // Only products the user is approved for are shown
        for (p in user.alProductInfo) {
            // The match ignores case. Cards for products that are not approved keep whatever
            // visibility the layout gives them.
            if (p.approvalStatus.equals("Approved", ignoreCase = true)) {
                setProducts(p.productId);
            }
        }


        // Every icon and label starts in the primary colour, which is the unselected look.
        for (i in arrImgs) {
            (layoutView?.findViewById(i) as ImageView).setColorFilter(ContextCompat.getColor(activity!!, R.color.colorPrimary), PorterDuff.Mode.SRC_IN)
        }
        for (t in arrTexts) {
            (layoutView?.findViewById(t) as TextView).typeface = appData?.fontRegular
            (layoutView?.findViewById(t) as TextView).setTextColor(ContextCompat.getColor(activity!!.applicationContext, R.color.colorPrimary))
        }

        // When editing, preselect the layout whose tag holds the post's product id
        for ((index, l) in arrLayouts.withIndex()) {
            // In edit mode each layout's tag is parsed as a product id. A missing or non-numeric
            // tag makes parseInt throw. On a match, setSelection then derives productType from the
            // view id, not from the tag.
            if ((activity as ActivityAddPost).isEditPost) {
                val productId = (activity as ActivityAddPost).productId
                if (productId == Integer.parseInt((layoutView?.findViewById(l) as LinearLayout).tag.toString())) {
                    setSelection(layoutView?.findViewById(l)?: throw NullPointerException(), index)
                    break
                }
            }

        }

        btnDemand = layoutView?.findViewById(R.id.btnDemand) as Button
        btnDemand.typeface = appData?.fontRegular
        btnDemand.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                handleProductFor(true)
            }
        })
        btnSupply = layoutView?.findViewById(R.id.btnSupply) as Button
        btnSupply.typeface = appData?.fontRegular
        btnSupply.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                handleProductFor(false)
            }
        })
        btnNext = layoutView?.findViewById(R.id.btnNext) as Button
        btnNext.typeface = appData?.fontRegular
        btnNext.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // A productId of 0 means no category has been chosen yet.
                if ((activity as ActivityAddPost).productId == 0) {
                    showSnackBar(
                        layoutView?.findViewById(R.id.rlMain),
                        getString(R.string.txt_err_select_product_add)
                    )

                } else {
                    (activity as ActivityAddPost).vpAddPost
                        .setCurrentItem(1, true)
                }
            }
        })


        // Each listener captures its own iPos, so a tap on the third layout passes index 2 to
        // setSelection.
        for ((iPos, l) in arrLayouts.withIndex()) {
            (layoutView?.findViewById(l) as LinearLayout).setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(v: View) {
                    // In edit mode the product is locked and a tap only shows a message.
                    if (!(activity as ActivityAddPost).isEditPost) {

                        setSelection(v, iPos)

                    } else {
                        showSnackBar(
                            layoutView?.findViewById(R.id.rlMain),
                            getString(R.string.txt_err_change_product)
                        )
                    }
                }
            })
        }

        if ((activity as ActivityAddPost).isEditPost) {
            // Any stored value other than "Demand", in any case, is treated as Supply. A new post
            // defaults to Demand, which also writes "Demand" into the activity.
            if ((activity as ActivityAddPost).demandOrSupply.equals("Demand", ignoreCase = true)) {
                handleProductFor(true)
            } else
                handleProductFor(false)
        }
        else {
            handleProductFor(true)
        }


    }

    /**
     * Maps product id n to card index n-1. For example, id 3 shows arrCardLayouts[2], the large
     * diamond card. Ids outside 1 to 8 are ignored.
     */
    private fun setProducts(productId: Int) {
        when (productId) {
            1 -> (layoutView?.findViewById(arrCardLayouts[0]) as CardView).visibility = View.VISIBLE
            2 -> (layoutView?.findViewById(arrCardLayouts[1]) as CardView).visibility = View.VISIBLE
            3 -> (layoutView?.findViewById(arrCardLayouts[2]) as CardView).visibility = View.VISIBLE
            4 -> (layoutView?.findViewById(arrCardLayouts[3]) as CardView).visibility = View.VISIBLE
            5 -> (layoutView?.findViewById(arrCardLayouts[4]) as CardView).visibility = View.VISIBLE
            6 -> (layoutView?.findViewById(arrCardLayouts[5]) as CardView).visibility = View.VISIBLE
            7 -> (layoutView?.findViewById(arrCardLayouts[6]) as CardView).visibility = View.VISIBLE
            8 -> (layoutView?.findViewById(arrCardLayouts[7]) as CardView).visibility = View.VISIBLE
        }
    }

    /**
     * Stores the choice on the activity and keeps the two buttons opposite: the chosen one is
     * selected with white text, the other is deselected with grey text.
     */
    private fun handleProductFor(isDemand: Boolean) {
        if (isDemand) {
            (activity as ActivityAddPost).demandOrSupply = "Demand"
            btnDemand.isSelected = true
            btnDemand.setTextColor(Color.WHITE)
            btnSupply.isSelected = false
            btnSupply.setTextColor(Color.parseColor("#898989"))
        } else {
            (activity as ActivityAddPost).demandOrSupply = "Supply"
            btnDemand.isSelected = false
            btnDemand.setTextColor(Color.parseColor("#898989"))
            btnSupply.isSelected = true
            btnSupply.setTextColor(Color.WHITE)
        }
    }

    /**
     * The product lookup runs on every call, even when ll is already selected, so tapping it again
     * repeats getSelectedProductData. Only the visual reset is skipped in that case. For example,
     * tapping llCVD at index 3 gives productType 4, looks up attribute id 4 and turns ivCVD and
     * tvCVD white.
     */
    private fun setSelection(ll: View, index: Int) {
        getSelectedProduct(ll.id)
        getSelectedProductData(productType)
        Log.v("IDM", "PRODUCT ID : " + ll.id + " ,  " + productType)
        // Clearing every layout and recolouring all icons and labels first keeps exactly one
        // category highlighted.
        if (!ll.isSelected) {
            for (l in arrLayouts) {
                (layoutView?.findViewById(l) as LinearLayout).isSelected = false
            }

            for (i in arrImgs) {
                (layoutView?.findViewById(i) as ImageView).setColorFilter(ContextCompat.getColor(activity!!, R.color.colorPrimary), PorterDuff.Mode.SRC_IN)
            }

            for (t in arrTexts) {
                (layoutView?.findViewById(t) as TextView).setTextColor(ContextCompat.getColor(activity!!, R.color.colorPrimary))
            }

            (layoutView?.findViewById(arrImgs[index]) as ImageView).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
            (layoutView?.findViewById(arrTexts[index]) as TextView).setTextColor(Color.WHITE)
            ll.isSelected = true
        }
    }

    /**
     * These values must match the ids used by setProducts and the order of arrLayouts.
     */
    private fun getSelectedProduct(id: Int) {
        when (id) {

            R.id.llSmallDiamond

            -> productType = (1)

            R.id.llMidDiamond

            -> productType = (2)

            R.id.llLargeDiamond

            -> productType = (3)

            R.id.llCVD

            -> productType = (4)

            R.id.llCloseout

            -> productType = (5)

            R.id.llColorStone

            -> productType = (6)

            R.id.llJewelery

            -> productType = (7)

            R.id.llOther

            -> productType = (8)

        }
    }

    private fun getSelectedProductData(productType: Int) {
        // Takes the first attribute whose id equals productType. If none matches, the activity's
        // selectedProduct and productId stay unchanged, so Next keeps refusing a productId of 0.
        for (p in (activity as ActivityAddPost).alProdAttribute) {
            if (p.id != productType)
                continue
            (activity as ActivityAddPost).selectedProduct = p
            (activity as ActivityAddPost).productId = p.id

            val c = Category()
            c.id = 555
            c.title = getString(R.string.txt_price)

            // For a new post, picking a product empties the activity's hashAttributes. In edit
            // mode they are kept.
            if (!(activity as ActivityAddPost).isEditPost) {
                (activity as ActivityAddPost).hashAttributes.clear()
            }
            break
        }
    }

    companion object {
        /**
         * Returns a new fragment with no arguments; all of its state comes from the hosting
         * activity.
         */
        fun createInstance(): FragmentAddPost1 {
            return FragmentAddPost1()
        }
    }
}
