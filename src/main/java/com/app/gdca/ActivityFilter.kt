/*
 * Edits the shared filter held in appData.filterData. onCreate first loads the current user, then
 * styles the views and shows a product card for each approved product, and finally copies the
 * stored filter into the fields. Apply copies the fields back into filterData, sets RESULT_OK and
 * leaves through onBackPressed. Clear All resets filterData, including every product's ranges and
 * selections, then refreshes the fields in place without closing. initData must run before initUi,
 * because initUi reads user.
 */
package com.app.gdca

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.ActionBar
import android.support.v7.widget.CardView
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import com.app.gdca.model.UserData

class ActivityFilter : ActivityBase() {

    /**
     * Assigned only in initData; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var user: UserData

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_filter)
        // This order matters because initUi loops over user.alProductInfo, so user must already be
        // set.
        initData()
        initUi()
    }

    /**
     * The back key, the toolbar home arrow and Apply all leave through here, so each one gets the
     * same slide-out animation before finish.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.slide_in_from_left_to_right, R.anim.slide_out_from_left_to_right)
        finish()
    }

    override fun initData() {
        super.initData()
        // Throws if libFile is null or getCurrentUser returns null, which aborts onCreate.
        user = libFile?.getCurrentUser(applicationContext) ?: throw NullPointerException()
    }

    private fun initUi() {
        findViewById<Toolbar>(R.id.toolbar).navigationIcon = ContextCompat.getDrawable(applicationContext, R.mipmap.icon_header_back)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.title = ""
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP or ActionBar.DISPLAY_SHOW_HOME)
        findViewById<TextView>(R.id.tvTitle).typeface = appData?.fontRegular
        findViewById<EditText>(R.id.etCompanyName).typeface = appData?.fontRegular
        findViewById<EditText>(R.id.etUserName).typeface = appData?.fontRegular
        findViewById<EditText>(R.id.etKeyword).typeface = appData?.fontRegular
        findViewById<ImageView>(R.id.ivCompny).setColorFilter(ContextCompat.getColor(applicationContext, R.color.colorPrimary), PorterDuff.Mode.SRC_IN)
        findViewById<ImageView>(R.id.ivUsername).setColorFilter(ContextCompat.getColor(applicationContext, R.color.colorPrimary), PorterDuff.Mode.SRC_IN)
        findViewById<ImageView>(R.id.ivKeyword).setColorFilter(ContextCompat.getColor(applicationContext, R.color.colorPrimary), PorterDuff.Mode.SRC_IN)
        findViewById<CheckBox>(R.id.cbDemand).typeface = appData?.fontRegular
        findViewById<CheckBox>(R.id.cbSupply).typeface = appData?.fontRegular
        findViewById<RadioButton>(R.id.rbAny).typeface = appData?.fontRegular
        findViewById<RadioButton>(R.id.rbActive).typeface = appData?.fontRegular
        findViewById<TextView>(R.id.tvSelectProduct).typeface = appData?.fontRegular
        findViewById<TextView>(R.id.tvPriceTitle).typeface = appData?.fontRegular
        findViewById<EditText>(R.id.etMin).typeface = appData?.fontRegular
        findViewById<EditText>(R.id.etMax).typeface = appData?.fontRegular
        // The status match ignores case, so "approved" also counts. Cards are only ever made
        // visible here; none are hidden.
        for (product in user.alProductInfo) {
            if (product.approvalStatus.equals("Approved", true)) {
                showProducts(product.productId)
            }
        }
        // The ids 1 to 8 match the cases in showProducts and are sent as SELECTED_PRODUCT_ID. The
        // screen is started with startActivity, so no result comes back here.
        findViewById<CardView>(R.id.cardSmallDiamond).setOnClickListener { goToFilterAttributeScreen(1) }
        findViewById<CardView>(R.id.cardMidDiamond).setOnClickListener { goToFilterAttributeScreen(2) }
        findViewById<CardView>(R.id.cardLargeDiamond).setOnClickListener { goToFilterAttributeScreen(3) }
        findViewById<CardView>(R.id.cardCVD).setOnClickListener { goToFilterAttributeScreen(4) }
        findViewById<CardView>(R.id.cardCloseout).setOnClickListener { goToFilterAttributeScreen(5) }
        findViewById<CardView>(R.id.cardColorStone).setOnClickListener { goToFilterAttributeScreen(6) }
        findViewById<CardView>(R.id.cardJewelery).setOnClickListener { goToFilterAttributeScreen(7) }
        findViewById<CardView>(R.id.cardOther).setOnClickListener { goToFilterAttributeScreen(8) }
        findViewById<Button>(R.id.btnApply).typeface = appData?.fontRegular
        findViewById<Button>(R.id.btnApply).setOnClickListener { setFilterData() }
        findViewById<Button>(R.id.btnClearAll).typeface = appData?.fontRegular
        findViewById<Button>(R.id.btnClearAll).setOnClickListener { clearFilterData() }

        // Runs last so the stored filter values are written over the freshly styled fields.
        updateUi()
    }

    private fun goToFilterAttributeScreen(productId : Int) {
        val intent = Intent(this, ActivityFilterAttribute::class.java)
        intent.putExtra("SELECTED_PRODUCT_ID", productId)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_up, R.anim.stay)
    }

    /**
     * Maps a product id to its card. Any id outside 1 to 8 falls through the when and changes
     * nothing.
     */
    private fun showProducts(productType : Int) {
        when (productType) {
            1 -> { findViewById<CardView>(R.id.cardSmallDiamond).visibility = View.VISIBLE }
            2 -> { findViewById<CardView>(R.id.cardMidDiamond).visibility = View.VISIBLE }
            3 -> { findViewById<CardView>(R.id.cardLargeDiamond).visibility = View.VISIBLE }
            4 -> { findViewById<CardView>(R.id.cardCVD).visibility = View.VISIBLE }
            5 -> { findViewById<CardView>(R.id.cardCloseout).visibility = View.VISIBLE }
            6 -> { findViewById<CardView>(R.id.cardColorStone).visibility = View.VISIBLE }
            7 -> { findViewById<CardView>(R.id.cardJewelery).visibility = View.VISIBLE }
            8 -> { findViewById<CardView>(R.id.cardOther).visibility = View.VISIBLE }
        }
    }

    private fun updateUi() {
        findViewById<EditText>(R.id.etUserName).setText(appData?.filterData?.userName)
        findViewById<EditText>(R.id.etCompanyName).setText(appData?.filterData?.companyName)
        findViewById<EditText>(R.id.etKeyword).setText(appData?.filterData?.description)
        // Throws if appData, filterData or alDemandSupply is null. Otherwise each box is checked
        // only when the list holds that exact, case-sensitive string.
        findViewById<CheckBox>(R.id.cbDemand).isChecked = appData?.filterData?.alDemandSupply?.contains("Demand")
                ?: throw NullPointerException()
        findViewById<CheckBox>(R.id.cbSupply).isChecked = appData?.filterData?.alDemandSupply?.contains("Supply")
                ?: throw NullPointerException()

        // The comparison ignores case. A null or empty anyOrActive fails the test, so rbActive is
        // checked. For example, after clearFilterData sets it to "", rbActive ends up checked.
        if (appData?.filterData?.anyOrActive.equals("Any", true)) {
            findViewById<RadioButton>(R.id.rbAny).isChecked = true
        } else {
            findViewById<RadioButton>(R.id.rbActive).isChecked = true
        }
    }

    /**
     * If appData or filterData is null, every assignment here is skipped silently, yet RESULT_OK
     * is still returned.
     */
    private fun setFilterData() {
        appData?.filterData?.userName = findViewById<EditText>(R.id.etUserName).text.toString()
        appData?.filterData?.companyName = findViewById<EditText>(R.id.etCompanyName).text.toString()
        appData?.filterData?.description = findViewById<EditText>(R.id.etKeyword).text.toString()
        // The list is cleared before it is refilled so that repeated applies add no duplicates.
        // With both boxes checked it becomes ["Demand", "Supply"], in that order.
        appData?.filterData?.alDemandSupply?.clear()
        if (findViewById<CheckBox>(R.id.cbDemand).isChecked) {
            appData?.filterData?.alDemandSupply?.add("Demand")
        }
        if (findViewById<CheckBox>(R.id.cbSupply).isChecked) {
            appData?.filterData?.alDemandSupply?.add("Supply")
        }
        // Anything other than rbAny being checked is stored as "Active".
        if (findViewById<RadioButton>(R.id.rbAny).isChecked) {
            appData?.filterData?.anyOrActive = "Any"
        } else {
            appData?.filterData?.anyOrActive = "Active"
        }

        // The result is set before onBackPressed calls finish, so the caller receives RESULT_OK.
        setResult(Activity.RESULT_OK)
        onBackPressed()
    }

    /**
     * Resets the filter values only. No result is set and the screen stays open, so the caller
     * learns of the change only when Apply is pressed.
     */
    private fun clearFilterData() {
        appData?.filterData?.userName = ""
        appData?.filterData?.companyName = ""
        appData?.filterData?.description = ""
        // Throws if filterData or alProdAttribute is null. The indexed writes and product refer to
        // the same element, so both update the same attribute object.
        for ((index, product) in (appData?.filterData?.alProdAttribute ?: throw NullPointerException()).withIndex()) {
            appData?.filterData?.alProdAttribute!![index].isExclude = false
            appData?.filterData?.alProdAttribute!![index].priceMin = ""
            appData?.filterData?.alProdAttribute!![index].priceMax = ""
            appData?.filterData?.alProdAttribute!![index].caratMin = ""
            appData?.filterData?.alProdAttribute!![index].caratMax = ""
            appData?.filterData?.alProdAttribute!![index].stoneMin = ""
            appData?.filterData?.alProdAttribute!![index].stoneMax = ""
            for (category in product.alCategories) {
                for (attribute in category.alAttributes) {
                    attribute.isSelected = false
                    // Sub-attributes are cleared along with their parent, so no selection remains
                    // anywhere in the tree.
                    for (subAttribute in attribute.alSubAttributes) {
                        subAttribute.isSelected = false
                    }
                }
            }
        }
        appData?.filterData?.alDemandSupply?.clear()
        // An empty value makes updateUi check rbActive, not rbAny.
        appData?.filterData?.anyOrActive = ""

        updateUi()
    }

    /**
     * The toolbar home arrow is routed to onBackPressed so it closes the screen with the same
     * animation as the back key.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val id = item?.itemId
        if (id == android.R.id.home) {
            onBackPressed()
            return true
        }

        return super.onOptionsItemSelected(item)
    }
}
