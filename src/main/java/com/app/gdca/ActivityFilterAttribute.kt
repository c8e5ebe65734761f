/*
 * Lets the user edit the filter settings of one product entry held in the shared filter data:
 * price, carat and stone ranges, an exclude switch, and choices of attributes and sub-attributes
 * for each category. initData finds the product whose id came in the intent. initUi fills the
 * inputs from that product and builds the left category list, and tapping a category switches the
 * right panel between range inputs, price inputs or a list of attribute checkboxes with tag chips.
 * Checkbox, tag and switch taps write straight into the shared model objects, but the six range
 * text fields are copied back only in onBackPressed, which the toolbar home button also calls.
 */
package com.app.gdca

import android.graphics.Color
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.ActionBar
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.animation.OvershootInterpolator
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView

import co.lujun.androidtagview.TagContainerLayout
import co.lujun.androidtagview.TagView

import com.app.gdca.model.Category
import com.app.gdca.model.Product

import net.cachapa.expandablelayout.ExpandableLayout

class ActivityFilterAttribute : ActivityBase() {

    /**
     * Read from the intent extra; it is 0 when the extra is absent, which matches no product
     * unless one has id 0.
     */
    private var selectedProductId = 0
    /**
     * The matching element of the shared list itself, not a copy, so changes made here are seen by
     * other readers of that list. It stays uninitialized if no id matches, and initUi would then
     * throw UninitializedPropertyAccessException.
     */
    private lateinit var selectedProduct: Product

    /**
     * Position of selectedProduct in the shared list, left at -1 when no id matches.
     */
    private var productIndex = -1

    /**
     * initData must run before initUi because initUi reads the lateinit selectedProduct that
     * initData assigns.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_filter_attribute)
        initData()
        initUi()
    }

    /**
     * Saves the range inputs back into the product as raw strings, with no parsing or checks. An
     * empty field stores an empty string, and a minimum larger than its maximum is kept as typed.
     */
    override fun onBackPressed() {
        selectedProduct.priceMin = findViewById<EditText>(R.id.etMin).text.toString()
        selectedProduct.priceMax = findViewById<EditText>(R.id.etMax).text.toString()

        selectedProduct.caratMin = findViewById<EditText>(R.id.etCaratFrom).text.toString()
        selectedProduct.caratMax = findViewById<EditText>(R.id.etCaratTo).text.toString()

        selectedProduct.stoneMin = findViewById<EditText>(R.id.etStonesFrom).text.toString()
        selectedProduct.stoneMax = findViewById<EditText>(R.id.etStonesTo).text.toString()

        super.onBackPressed()
        // Plays the slide-down exit animation in place of the default transition.
        overridePendingTransition(R.anim.stay, R.anim.slide_down)
        finish()
    }

    override fun initData() {
        super.initData()
        selectedProductId = intent.getIntExtra("SELECTED_PRODUCT_ID", 0)

        // Throws NullPointerException if appData, its filterData or the list is null.
        val alProdAttribute = appData?.filterData?.alProdAttribute!!
        // Finds the first product with the requested id, and the break stops the search there.
        for ((index, product) in alProdAttribute.withIndex()) {
            if (product.id == selectedProductId) {
                productIndex = index
                selectedProduct = product
                break
            }
        }
    }

    private fun initUi() {
        val toolBar = findViewById<Toolbar>(R.id.toolbar)
        toolBar.navigationIcon = ContextCompat.getDrawable(applicationContext, R.mipmap.icon_close)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.title = ""
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME or ActionBar.DISPLAY_HOME_AS_UP)

        findViewById<TextView>(R.id.tvTitle).typeface = appData?.fontRegular
        findViewById<TextView>(R.id.tvTitle).text = selectedProduct.title

        findViewById<TextView>(R.id.tvExclude).typeface = appData?.fontRegular

        findViewById<EditText>(R.id.etMin).typeface = appData?.fontRegular
        findViewById<EditText>(R.id.etMax).typeface = appData?.fontRegular

        findViewById<EditText>(R.id.etCaratFrom).typeface = appData?.fontRegular
        findViewById<EditText>(R.id.etCaratTo).typeface = appData?.fontRegular

        findViewById<EditText>(R.id.etStonesFrom).typeface = appData?.fontRegular
        findViewById<EditText>(R.id.etStonesTo).typeface = appData?.fontRegular

        findViewById<EditText>(R.id.etMin).setText(selectedProduct.priceMin)
        findViewById<EditText>(R.id.etMax).setText(selectedProduct.priceMax)

        findViewById<EditText>(R.id.etCaratFrom).setText(selectedProduct.caratMin)
        findViewById<EditText>(R.id.etCaratTo).setText(selectedProduct.caratMax)

        findViewById<EditText>(R.id.etStonesFrom).setText(selectedProduct.stoneMin)
        findViewById<EditText>(R.id.etStonesTo).setText(selectedProduct.stoneMax)

        // The switch is set before its listener is attached, so restoring the saved state does not
        // run the listener.
        if (selectedProduct.isExclude) {
            findViewById<Switch>(R.id.swExclude).isChecked = true
            findViewById<LinearLayout>(R.id.llAttributesMain).visibility = View.GONE
        }

        // Hiding llAttributesMain hides all attribute inputs while the product is excluded, and
        // the flag is stored on the product as soon as the switch changes.
        findViewById<Switch>(R.id.swExclude).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                if (isChecked) {
                    findViewById<LinearLayout>(R.id.llAttributesMain).visibility = View.GONE
                    selectedProduct.isExclude = true
                } else {
                    selectedProduct.isExclude = false
                    findViewById<LinearLayout>(R.id.llAttributesMain).visibility = View.VISIBLE
                }
            }
        })

        setLeftCategories()
    }

    /**
     * Builds one row per category in list order, after clearing old rows, so row position, the
     * index i and the tag on tvCategory all match. An empty category list adds no rows and leaves
     * the right panel as the layout defines it.
     */
    private fun setLeftCategories() {
        findViewById<LinearLayout>(R.id.llCategories).removeAllViews()
        for (i in 0..selectedProduct.alCategories.size - 1) {
            val inflatedView = LayoutInflater.from(
                    applicationContext).inflate(
                    R.layout.item_add_post_category,
                    null,
                    false)

            val category = selectedProduct.alCategories.get(i)

            inflatedView.findViewById<TextView>(R.id.tvCategory).typeface = appData?.fontRegular

            inflatedView.findViewById<TextView>(R.id.tvCategory).tag = i
            inflatedView.findViewById<TextView>(R.id.tvCategory).text = category.title

            inflatedView.findViewById<TextView>(R.id.tvCategory).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // The tag holds the row index stored when the row was built, and it is used to
                    // find the row to highlight.
                    val selectedPosition = Integer.parseInt(view!!.tag.toString())

                    // Clears the marker, selected state and colour on every row first, so only the
                    // tapped row ends up highlighted.
                    for (j in 0..findViewById<LinearLayout>(R.id.llCategories).childCount - 1) {
                        findViewById<LinearLayout>(R.id.llCategories).getChildAt(j).findViewById<View>(R.id.viewLeft).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.llCategories).getChildAt(j).findViewById<View>(R.id.tvCategory).isSelected = false
                        findViewById<LinearLayout>(R.id.llCategories).getChildAt(j).findViewById<TextView>(R.id.tvCategory).setTextColor(Color.WHITE)
                    }
                    findViewById<LinearLayout>(R.id.llCategories).getChildAt(selectedPosition).findViewById<View>(R.id.viewLeft).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.llCategories).getChildAt(selectedPosition).findViewById<TextView>(R.id.tvCategory).isSelected = true
                    findViewById<LinearLayout>(R.id.llCategories).getChildAt(selectedPosition).findViewById<TextView>(R.id.tvCategory).setTextColor(ContextCompat.getColor(applicationContext, R.color.colorPrimary))

                    // isMinMax is tested first and ignores case, so a range category titled
                    // "Price" shows range inputs, not price inputs. If a range category matches
                    // neither id 41/42 nor a CARAT/STONES title, only the price panel and
                    // attribute list are hidden, and the carat and stone panels keep whatever
                    // visibility they had before.
                    if (category.isMinMax.equals("YES", true)) {
                        findViewById<ScrollView>(R.id.svAttribute).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.llPrice).visibility = View.GONE

                        // Range categories show either the carat weight or the stone count inputs
                        if (category.id == 41 ||
                                category.title.contains("CARAT", true)) {
                            findViewById<LinearLayout>(R.id.llNoStones).visibility = View.GONE
                            findViewById<LinearLayout>(R.id.llCaratWts).visibility = View.VISIBLE
                        } else if (category.id == 42 || category.title.contains("STONES", true)) {
                            findViewById<LinearLayout>(R.id.llCaratWts).visibility = View.GONE
                            findViewById<LinearLayout>(R.id.llNoStones).visibility = View.VISIBLE
                        }


                    } else if (category.title.equals("Price", true)) {
                        findViewById<ScrollView>(R.id.svAttribute).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.llPrice).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.llNoStones).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.llCaratWts).visibility = View.GONE
                    } else {
                        findViewById<ScrollView>(R.id.svAttribute).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.llCaratWts).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.llNoStones).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.llPrice).visibility = View.GONE
                        // Rebuilds the right-hand attribute list for the tapped category.
                        setRightAttributes(category)
                    }
                }
            })

            findViewById<LinearLayout>(R.id.llCategories).addView(inflatedView)

            // The first row is highlighted by default and its panel is shown without a tap. Here
            // "Price" is tested before isMinMax, which is the opposite order to the tap handler.
            if (i == 0) {
                findViewById<LinearLayout>(R.id.llCategories).getChildAt(0).findViewById<View>(R.id.viewLeft).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.llCategories).getChildAt(0).findViewById<View>(R.id.tvCategory).isSelected = true
                findViewById<LinearLayout>(R.id.llCategories).getChildAt(0).findViewById<TextView>(R.id.tvCategory).setTextColor(ContextCompat.getColor(applicationContext, R.color.colorPrimary))

                if (category.title.equals("Price", true)) {
                    findViewById<ScrollView>(R.id.svAttribute).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.llPrice).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.llNoStones).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.llCaratWts).visibility = View.GONE
                } else if (category.isMinMax.equals("YES", true)) {
                    // A range category shows its range inputs, as the tap handler above does.
                    inflatedView.findViewById<TextView>(R.id.tvCategory).callOnClick()
                } else {
                    // For a plain first category, svAttribute is left as the layout defines it,
                    // and only the attribute rows are built.
                    setRightAttributes(category)
                }
            }
        }
    }

    /**
     * Replaces all rows in llAttributes with one row per attribute of the given category. It also
     * sets each attribute's and sub-attribute's category field to that category.
     */
    private fun setRightAttributes(category: Category) {
        findViewById<LinearLayout>(R.id.llAttributes).removeAllViews()

        val alAttributes = category.alAttributes

        for (i in 0..alAttributes.size - 1) {

            val inflatedView = LayoutInflater.from(
                    applicationContext).inflate(
                    R.layout.item_post_attribute,
                    null,
                    false)

            val attributes = alAttributes.get(i)
            attributes.category = category

            val cbTitle = inflatedView.findViewById<CheckBox>(R.id.cbTitle)

            cbTitle.typeface = appData?.fontRegular
            cbTitle.tag = i
            cbTitle.text = attributes.title

            // Restores the saved checked state. Rows are rebuilt on every category tap, so the
            // model is the only place where state persists.
            if (attributes.isSelected) {
                cbTitle.isChecked = true
            }

            // A CheckBox has already toggled when onClick runs, so isChecked holds the new state,
            // which is copied into the model.
            cbTitle.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    if (cbTitle.isChecked) {
                        attributes.isSelected = true
                    } else {
                        attributes.isSelected = false
                    }
                }
            })

            val ivExpand = inflatedView.findViewById<ImageView>(R.id.ivExpand)
            ivExpand.isSelected = (i == -1)
            // The expand arrow is shown only when there are sub-attributes. INVISIBLE keeps its
            // space in the row, unlike GONE.
            if (attributes.alSubAttributes.size > 0) {
                ivExpand.visibility = View.VISIBLE
            } else {
                ivExpand.visibility = View.INVISIBLE
            }

            val expandableLayout = inflatedView.findViewById<ExpandableLayout>(R.id.expandableLayout)
            expandableLayout.tag = i
            expandableLayout.interpolator = OvershootInterpolator()
            ivExpand.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // Swaps the arrow icon to match the next state, then expands or collapses the
                    // sub-attribute tags.
                    if (expandableLayout.isExpanded) {
                        ivExpand.setImageDrawable(ContextCompat.getDrawable(applicationContext,
                                R.drawable.icon_gray_down_arrow))
                        expandableLayout.collapse()
                    } else {
                        ivExpand.setImageDrawable(ContextCompat.getDrawable(applicationContext,
                                R.drawable.icon_gray_up_arrow))
                        expandableLayout.expand()
                    }
                }
            })
            expandableLayout.setOnExpansionUpdateListener(object : ExpandableLayout.OnExpansionUpdateListener {
                override fun onExpansionUpdate(expansionFraction: Float, state: Int) {
                }
            })

            val tagsLayout = inflatedView.findViewById<TagContainerLayout>(R.id.tagsLayout)

            // Clears the container and tag background colours so the selector drawable is the only
            // background drawn.
            tagsLayout.setBackgroundColor(0)
            tagsLayout.setTagTypeface(appData?.fontRegular)

            tagsLayout.setTheme(R.drawable.bg_selector_gradient_attributes)
            tagsLayout.setTagBackgroundColor(0)
            tagsLayout.setTagBackgroundResource(R.drawable.bg_selector_gradient_attributes)

            // Tags are added in the same order as alSubAttributes, so tag j is child j. This lets
            // getChildAt(j) here, and position in the click listener, index the model list
            // directly.
            tagsLayout.removeAllTags()
            for (j in 0..attributes.alSubAttributes.size - 1) {
                val subAttributes = attributes.alSubAttributes.get(j)
                subAttributes.category = category

                tagsLayout.addTag(subAttributes.title)

                if (subAttributes.isSelected) {
                    tagsLayout.getChildAt(j).isSelected = true
                }
            }

            // Toggles the tapped tag and mirrors its selected state into the matching
            // sub-attribute, so that the choice survives rebuilding the list.
            tagsLayout.setOnTagClickListener(object : TagView.OnTagClickListener {
                override fun onTagClick(position: Int, text: String) {
                    if (tagsLayout.getChildAt(position).isSelected) {
                        tagsLayout.getChildAt(position).isSelected = false
                        attributes.alSubAttributes.get(position).isSelected = false
                    } else {
                        attributes.alSubAttributes.get(position).isSelected = true
                        tagsLayout.getChildAt(position).isSelected = true
                    }
                }

                override fun onTagLongClick(position: Int, text: String) {
                }

                override fun onTagCrossClick(position: Int) {
                }
            })

            findViewById<LinearLayout>(R.id.llAttributes).addView(inflatedView)
        }
    }

    /**
     * The toolbar home button goes through onBackPressed, so the range fields are saved on this
     * exit as well.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null && item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
