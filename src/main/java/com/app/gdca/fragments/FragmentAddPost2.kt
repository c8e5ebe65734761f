/*
 * Second page of the add or edit post pager. It lists the selected product's categories down the
 * left. For the tapped category it shows price inputs, carat or stone range inputs, or a checklist
 * of attributes with sub-attribute tags. Ticks go straight into the host ActivityAddPost's
 * hashAttributes map, keyed by attribute id, so they survive rebuilding the right panel and
 * switching pages. Each time the page becomes visible it reloads the product, refills the inputs
 * when editing and rebuilds the category list. Typed ranges reach the activity only when Next is
 * pressed, which then moves the pager to the page at index 2.
 */
package com.app.gdca.fragments

import android.graphics.Color
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import co.lujun.androidtagview.TagContainerLayout
import co.lujun.androidtagview.TagView

import com.app.gdca.ActivityAddPost
import com.app.gdca.R
import com.app.gdca.model.Category
import com.app.gdca.model.Product

import net.cachapa.expandablelayout.ExpandableLayout

class FragmentAddPost2 : FragmentBase() {
    private lateinit var llCategories: LinearLayout
    private lateinit var llAttributes: LinearLayout
    private lateinit var llPrice: LinearLayout
    private lateinit var llCaratWts: LinearLayout
    private lateinit var llNoStones: LinearLayout
    private lateinit var svAttribute: ScrollView
    /**
     * Re-read from the activity on every visit, so a product picked on an earlier page rebuilds
     * the categories here.
     */
    private lateinit var selectedProduct: Product
    private lateinit var etMin: EditText
    private lateinit var etMax: EditText
    private lateinit var etCaratFrom: EditText
    private lateinit var etCaratTo: EditText
    private lateinit var etStonesFrom: EditText
    private lateinit var etStonesTo: EditText
    private lateinit var btnNext: Button
    /**
     * Stays true for the fragment's lifetime once the first visible call has run.
     */
    private var isSeeded = false

    /**
     * updateUi and setLeftCategories use views bound in initUi, so the view must be created before
     * the page is reported visible.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            // Seeds the map from the post being edited on the first visit only, so what the
            // user unticks stays unticked when the page is shown again.
            if (!isSeeded)
                // Entries are keyed by attribute id, so two post attributes with the same id leave
                // one entry, the later one.
                for (postAttribute in (activity as ActivityAddPost).selectedPost.alPostAttributes)
                    (activity as ActivityAddPost).hashAttributes[postAttribute.attributes.id] = postAttribute.attributes
            // Set even when the post has no attributes, so seeding is tried only on the first
            // visible call.
            isSeeded = true
            selectedProduct = (activity as ActivityAddPost).selectedProduct
            updateUi()
            setLeftCategories()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Inflating with a null parent means the root's own layout_ attributes are not applied
        // against a container.
        layoutView = inflater.inflate(R.layout.fragment_add_post2, null)
        initData()
        initUi()
        return layoutView
    }

    override fun initData() {
        super.initData()
    }

    private fun initUi() {
        svAttribute = layoutView!!.findViewById(R.id.svAttribute)
        llCategories = layoutView!!.findViewById(R.id.llCategories)
        llAttributes = layoutView!!.findViewById(R.id.llAttributes)
        llPrice = layoutView!!.findViewById(R.id.llPrice)
        llCaratWts = layoutView!!.findViewById(R.id.llCaratWts)
        llNoStones = layoutView!!.findViewById(R.id.llNoStones)
        etMin = layoutView!!.findViewById(R.id.etMin)
        etMin.typeface = appData?.fontRegular
        etMax = layoutView!!.findViewById(R.id.etMax)
        etMax.typeface = appData?.fontRegular
        etCaratFrom = layoutView!!.findViewById(R.id.etCaratFrom)
        etCaratFrom.typeface = appData?.fontRegular
        etCaratTo = layoutView!!.findViewById(R.id.etCaratTo)
        etCaratTo.typeface = appData?.fontRegular
        etStonesFrom = layoutView!!.findViewById(R.id.etStonesFrom)
        etStonesFrom.typeface = appData?.fontRegular
        etStonesTo = layoutView!!.findViewById(R.id.etStonesTo)
        etStonesTo.typeface = appData?.fontRegular
        btnNext = layoutView!!.findViewById(R.id.btnNext)
        btnNext.typeface = appData?.fontRegular
        // The field texts are copied as raw strings, so an empty field is stored as an empty
        // string. Index 2 is the third page of the pager.
        btnNext.setOnClickListener {
            (activity as ActivityAddPost).minPrice = etMin.text.toString()
            (activity as ActivityAddPost).maxPrice = etMax.text.toString()
            (activity as ActivityAddPost).caratMin = etCaratFrom.text.toString()
            (activity as ActivityAddPost).caratMax = etCaratTo.text.toString()
            (activity as ActivityAddPost).stoneMin = etStonesFrom.text.toString()
            (activity as ActivityAddPost).stoneMax = etStonesTo.text.toString()
            (activity as ActivityAddPost).vpAddPost.setCurrentItem(2, true)
        }

    }

    /**
     * Only edit mode pushes the activity's values back into the fields. In new-post mode the
     * fields keep whatever the user typed.
     */
    private fun updateUi() {
        Log.v("IDM", "ADD POST : " + (activity as ActivityAddPost).hashAttributes.size);
        if ((activity as ActivityAddPost).isEditPost) {
            etMin.setText((activity as ActivityAddPost).minPrice)
            etMax.setText((activity as ActivityAddPost).maxPrice)
            etCaratFrom.setText((activity as ActivityAddPost).caratMin)
            etCaratTo.setText((activity as ActivityAddPost).caratMax)
            etStonesFrom.setText((activity as ActivityAddPost).stoneMin)
            etStonesTo.setText((activity as ActivityAddPost).stoneMax)
        }
    }

    /**
     * Rebuilds the left list from scratch. Each row's text view is tagged with its index, and rows
     * are added in order after removeAllViews, so a tag equals the row's child position in
     * llCategories.
     */
    private fun setLeftCategories() {
        llCategories.removeAllViews()
        for (i in 0 until selectedProduct.alCategories.size) {
            val inflater = LayoutInflater.from(activity)
            val view = inflater.inflate(R.layout.item_add_post_category, null, false)
            val category = selectedProduct.alCategories[i]
            val textView = view.findViewById<TextView>(R.id.tvCategory)
            textView.typeface = appData?.fontRegular
            textView.tag = i
            textView.text = category.title

            textView.setOnClickListener {
                // The tag is read back as the row index to find this row among llCategories'
                // children.
                val pos = it.tag.toString().toInt()
                // Every row is reset to unhighlighted white text first, so at most one row stays
                // highlighted after the tap.
                for (i in 0 until llCategories.childCount) {
                    llCategories.getChildAt(i).findViewById<View>(R.id.viewLeft).visibility = View.GONE
                    llCategories.getChildAt(i).findViewById<TextView>(R.id.tvCategory).isSelected = false
                    llCategories.getChildAt(i).findViewById<TextView>(R.id.tvCategory).setTextColor(Color.WHITE)
                }
                llCategories.getChildAt(pos).findViewById<View>(R.id.viewLeft).visibility = View.VISIBLE
                llCategories.getChildAt(pos).findViewById<TextView>(R.id.tvCategory).isSelected = true
                llCategories.getChildAt(pos).findViewById<TextView>(R.id.tvCategory).setTextColor(ContextCompat.getColor(activity!!, R.color.colorPrimary))
                // A range category is flagged by isMinMax equal to "YES", in any case. Id 41 or a
                // title containing "CARAT" shows the carat inputs, and id 42 or "STONES" shows the
                // stone inputs. For example, a category titled "Carat weight" with isMinMax "yes"
                // shows llCaratWts. If neither test matches, both range panels keep their earlier
                // visibility while the list and price panel are hidden.
                if (category.isMinMax.equals("YES", true)) {
                    svAttribute.visibility = View.GONE
                    llPrice.visibility = View.GONE
                    if (category.id == 41 || category.title.contains("CARAT", true)) {
                        llNoStones.visibility = View.GONE
                        llCaratWts.visibility = View.VISIBLE
                    } else if (category.id == 42 || category.title.contains("STONES", true)) {
                        llCaratWts.visibility = View.GONE
                        llNoStones.visibility = View.VISIBLE
                    }
                } else if (category.title.equals("Price", true)) {
                    svAttribute.visibility = View.GONE
                    llPrice.visibility = View.VISIBLE
                    llNoStones.visibility = View.GONE
                    llCaratWts.visibility = View.GONE
                } else {
                    setRightAttributes(category)
                }
            }
            llCategories.addView(view)
            // The first row is highlighted as soon as it is added, and its panel is shown: the
            // price inputs, a range category's inputs (as a tap shows them), or the attribute list.
            if (i == 0) {
                llCategories.getChildAt(0).findViewById<View>(R.id.viewLeft).visibility = View.VISIBLE
                llCategories.getChildAt(0).findViewById<TextView>(R.id.tvCategory).isSelected = true
                llCategories.getChildAt(0).findViewById<TextView>(R.id.tvCategory).setTextColor(ContextCompat.getColor(activity!!, R.color.colorPrimary))
                // Here "Price" is tested before isMinMax, the reverse of the order in the tap
                // handler.
                if (category.title.equals("Price", true)) {
                    svAttribute.visibility = View.GONE
                    llPrice.visibility = View.VISIBLE
                    llNoStones.visibility = View.GONE
                    llCaratWts.visibility = View.GONE
                } else if (category.isMinMax.equals("YES", true)) {
                    // Runs the tap listener above, so the range panel is chosen by the same rules
                    // as a user tap.
                    textView.callOnClick()
                } else {
                    setRightAttributes(category)
                }
            }
        }
    }

    /**
     * Shows the attribute panel, hides the other three, and rebuilds the list of this category's
     * attributes. Each attribute and sub-attribute is given this category as it is built, so any
     * entry put into hashAttributes carries its category.
     */
    private fun setRightAttributes(category: Category) {
        svAttribute.visibility = View.VISIBLE
        llPrice.visibility = View.GONE
        llNoStones.visibility = View.GONE
        llCaratWts.visibility = View.GONE
        val alAttributes = category.alAttributes
        llAttributes.removeAllViews()
        for (i in 0 until alAttributes.size) {
            val inflater = LayoutInflater.from(activity)
            val view = inflater.inflate(R.layout.item_post_attribute, null, false)
            val attribute = alAttributes[i]
            attribute.category = category
            val textView = view.findViewById<CheckBox>(R.id.cbTitle)
            textView.typeface = appData?.fontRegular
            textView.tag = i
            textView.text = attribute.title
            // The tick state is taken from the shared map, so attributes ticked under another
            // category or on an earlier visit appear ticked again.
            if ((activity as ActivityAddPost).hashAttributes.containsKey(attribute.id)) {
                textView.isChecked = true
            } else {
                textView.isChecked = false
            }
            // CompoundButton flips its checked state before the click listener runs, so isChecked
            // here is the new state. Ticking adds the attribute to the map and unticking removes
            // it by id.
            textView.setOnClickListener {
                if (textView.isChecked) {
                    (activity as ActivityAddPost).hashAttributes[attribute.id] = attribute
                } else {
                    (activity as ActivityAddPost).hashAttributes.remove(attribute.id)
                }
            }

            val imageView = view.findViewById<ImageView>(R.id.ivExpand)
            imageView.isSelected = i == -1
            // INVISIBLE rather than GONE keeps the icon's space, so titles line up whether or not
            // an attribute has sub-attributes.
            if (attribute.alSubAttributes.size > 0) {
                imageView.visibility = View.VISIBLE
            } else {
                imageView.visibility = View.INVISIBLE
            }

            val expandableLayout = view.findViewById<ExpandableLayout>(R.id.expandableLayout)
            expandableLayout.tag = i
            expandableLayout.interpolator = OvershootInterpolator()

            // The arrow and the expansion are switched together, based on whether the layout is
            // expanded at the moment of the tap.
            imageView.setOnClickListener {
                if (expandableLayout.isExpanded) {
                    imageView.setImageDrawable(ContextCompat.getDrawable(activity!!, R.drawable.icon_gray_down_arrow))
                    expandableLayout.collapse()
                } else {
                    imageView.setImageDrawable(ContextCompat.getDrawable(activity!!, R.drawable.icon_gray_up_arrow))
                    expandableLayout.expand()
                }
            }
            expandableLayout.setOnExpansionUpdateListener { _, _ -> }

            val tagsLayout = view.findViewById<TagContainerLayout>(R.id.tagsLayout)
            tagsLayout.setBackgroundColor(Color.TRANSPARENT)
            tagsLayout.setTagTypeface(appData?.fontRegular)
            tagsLayout.setTheme(R.drawable.bg_selector_gradient_attributes)
            tagsLayout.setTagBackgroundColor(Color.TRANSPARENT)
            tagsLayout.setTagBackgroundResource(R.drawable.bg_selector_gradient_attributes)
            // Clears any tags before adding this attribute's sub-attributes.
            tagsLayout.removeAllTags()
            // Sub-attribute j becomes tag j, so the child and click positions of tagsLayout index
            // alSubAttributes directly. A tag is pre-selected when its id is already in the map.
            for (j in 0 until attribute.alSubAttributes.size) {
                attribute.alSubAttributes[j].category = category
                tagsLayout.addTag(attribute.alSubAttributes[j].title)
                if ((activity as ActivityAddPost).hashAttributes.containsKey(attribute.alSubAttributes[j].id)) {
                    tagsLayout.getChildAt(j).isSelected = true
                }
            }

            tagsLayout.setOnTagClickListener(object : TagView.OnTagClickListener {
                override fun onTagClick(position: Int, text: String) {
                    // The tag's selected state and the map are toggled together. A selected tag is
                    // deselected and removed by id; otherwise it is added under its id and marked
                    // selected.
                    if (tagsLayout.getChildAt(position).isSelected) {
                        tagsLayout.getChildAt(position).isSelected = false
                        (activity as ActivityAddPost).hashAttributes.remove(attribute.alSubAttributes[position].id)
                    } else {
                        (activity as ActivityAddPost).hashAttributes[attribute.alSubAttributes[position].id] = attribute.alSubAttributes[position]
                        tagsLayout.getChildAt(position).isSelected = true
                    }
                }

                override fun onTagLongClick(position: Int, text: String) {

                }

                override fun onTagCrossClick(position: Int) {

                }
            })

            llAttributes.addView(view)
        }
    }

    companion object {
        /**
         * The fragment is built with no arguments. All of its data comes from the host activity
         * when the page becomes visible.
         */
        fun createInstance(): FragmentAddPost2 {
            return FragmentAddPost2()
        }
    }
}
