/*
 * Runs a four-step sign-up wizard, which also serves for editing a profile, inside a view pager
 * whose pages can't be changed by swiping. initData creates a blank SignUpData and, when the
 * intent asks for edit mode, fills it from the stored current user. initUi then attaches the four
 * step fragments and a page listener that redraws the title, the step icons and the connector bars
 * for each page. The back key and the toolbar arrow step back one page at a time and close the
 * screen only from the first page. Meanwhile the country and region list loads in the background
 * into alCountryList.
 */
package com.app.gdca

import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.app.ActionBar
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.app.gdca.customview.NonSwipeableViewPager
import com.app.gdca.fragments.FragmentProducts
import com.app.gdca.fragments.FragmentReference
import com.app.gdca.fragments.FragmentSignUp
import com.app.gdca.fragments.FragmentUserDetail
import com.app.gdca.model.CountryList
import com.app.gdca.model.SignUpData
import com.app.gdca.model.UserData
import com.app.gdca.network.APIClient
import com.app.gdca.network.ApiInterface
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.lang.reflect.Type

/**
 * Holds the wizard state as public members, so signUpData, parentUser, alCountryList and vpSignUp
 * can be reached from outside the activity.
 */
class ActivitySignUp : ActivityBase() {

    /**
     * Always a fresh, empty UserData, created in initData.
     */
    lateinit var parentUser: UserData
    lateinit var signUpData: SignUpData
    /**
     * Read from the IS_EDIT_PROFILE intent extra and false when the extra is absent; only when
     * true is signUpData prefilled.
     */
    var isEditProfile = false
    private var adpSignUp: ActivitySignUp.PagerAdapter? = null
    /**
     * Page indices 0 to 3 follow the order in which initUi adds the fragments, and both
     * onBackPressed and the page listener rely on that order.
     */
    lateinit var vpSignUp: NonSwipeableViewPager
    lateinit var tvTitle: TextView
    /**
     * Created empty in initData; only a successful country request fills it.
     */
    lateinit var alCountryList: ArrayList<CountryList>

    /**
     * initData must run before getCountryRegionList, because the request callback writes into
     * alCountryList, which is lateinit and only assigned in initData.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup)
        initData()
        initUi()

        getCountryRegionList()

    }

    /**
     * Steps one page back on each press, so page 3 goes to 2, then to 1, then to 0. Only a press
     * on page 0 closes the activity, using the left-to-right slide animation.
     */
    override fun onBackPressed() {
        if (vpSignUp.currentItem == 3)
            vpSignUp.setCurrentItem(2)
        else if (vpSignUp.currentItem == 2)
            vpSignUp.setCurrentItem(1)
        else if (vpSignUp.currentItem == 1)
            vpSignUp.setCurrentItem(0)
        else {
            super.onBackPressed()
            overridePendingTransition(
                R.anim.slide_in_from_left_to_right,
                R.anim.slide_out_from_left_to_right
            )
            finish()
        }

    }

    /**
     * Closes the activity with the same slide animation as the back key; nothing in this class
     * calls it.
     */
    fun finishSignUpActivity() {
        finish()
        overridePendingTransition(
            R.anim.slide_in_from_left_to_right,
            R.anim.slide_out_from_left_to_right
        )
    }

    /**
     * signUpData has to exist before setUpSignUpData, which writes into it.
     */
    override fun initData() {
        super.initData()
        parentUser = UserData()
        isEditProfile = intent.getBooleanExtra("IS_EDIT_PROFILE", false)
        alCountryList = ArrayList()
        signUpData = SignUpData()
        if (isEditProfile)
            setUpSignUpData()

    }

    /**
     * Prefills signUpData from the stored current user. Because of the !! operators, it throws a
     * NullPointerException if there is no current user, no stored password, no device token or no
     * reference list.
     */
    private fun setUpSignUpData() {
        val pConfig: UserData? = getLibFile()?.getCurrentUser(applicationContext)

        signUpData.email = pConfig!!.email
        signUpData.password = getLibFile()?.password!!
        signUpData.deviceId = getLibFile()?.deviceToken!!
        signUpData.otpVerifyId = pConfig!!.otpVerifyId

        signUpData.name = pConfig!!.name
        signUpData.company = pConfig!!.company
        signUpData.address = pConfig!!.address
        signUpData.phone = pConfig!!.phone
        signUpData.description = pConfig!!.description

        // Copies at most the first three references, in order, into three parallel lists for name,
        // company and phone. With two references each list gains two entries, and any reference
        // past the third is ignored.
        if (pConfig!!.aluserReference!!.size > 0) {
            signUpData.referenceNameNew.add(pConfig!!.aluserReference[0].name)
            signUpData.referenceCompanyNameNew.add(pConfig!!.aluserReference[0].companyName)
            signUpData.referencePhoneNew.add(pConfig!!.aluserReference[0].phone)
        }

        if (pConfig!!.aluserReference!!.size > 1) {
            signUpData.referenceNameNew.add(pConfig!!.aluserReference[1].name)
            signUpData.referenceCompanyNameNew.add(pConfig!!.aluserReference[1].companyName)
            signUpData.referencePhoneNew.add(pConfig!!.aluserReference[1].phone)
        }

        if (pConfig!!.aluserReference!!.size > 2) {
            signUpData.referenceNameNew.add(pConfig!!.aluserReference[2].name)
            signUpData.referenceCompanyNameNew.add(pConfig!!.aluserReference[2].companyName)
            signUpData.referencePhoneNew.add(pConfig!!.aluserReference[2].phone)
        }

        // Builds a comma-separated string of product ids by writing a comma before each id and
        // then removing the leading one. For ids 4 and 9 this gives ",4,9" and then "4,9"; with no
        // products it gives "".
        val pProductIds = StringBuilder()
        for (i in pConfig!!.getAlProductInfo()) {
            pProductIds.append(",").append(i.productId)
        }
        signUpData.productInfo = pProductIds.toString().removePrefix(",")
        signUpData.country = pConfig!!.country
        signUpData.region = pConfig!!.region

    }

    /**
     * Sets up the toolbar with a back icon and an empty built-in title, because the custom tvTitle
     * view shows the step name. It then attaches the four step pages to the pager.
     */
    private fun initUi() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationIcon(
            ContextCompat.getDrawable(
                applicationContext,
                R.mipmap.icon_header_back
            )
        )
        setSupportActionBar(toolbar)
        if (supportActionBar != null)
            // The action bar title is cleared so that it does not appear next to tvTitle.
            supportActionBar!!.title = ""
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME or ActionBar.DISPLAY_HOME_AS_UP)
        tvTitle = findViewById<TextView>(R.id.tvTitle)
        tvTitle.typeface = getAppData()?.getFontRegular()
        adpSignUp = ActivitySignUp.PagerAdapter(supportFragmentManager)
        // The order of these calls sets the page indices: sign-up is 0, user details 1, products 2
        // and reference 3.
        adpSignUp!!.addFragment(FragmentSignUp.createInstance())
        adpSignUp!!.addFragment(FragmentUserDetail.createInstance())
        adpSignUp!!.addFragment(FragmentProducts.createInstance())
        adpSignUp!!.addFragment(FragmentReference.createInstance())
        vpSignUp = findViewById<ViewPager>(R.id.vpSignUp) as NonSwipeableViewPager
        // A limit of 4 covers every page on either side, so all four fragments stay alive while
        // the user moves between steps.
        vpSignUp.setOffscreenPageLimit(4)
        vpSignUp.adapter = adpSignUp

        // Only onPageSelected does any work; the scroll callbacks are left empty.
        vpSignUp.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

            // Each step n, counting from 0, turns the first 2n connector views white and leaves
            // the rest #b497ca. Step 0 whitens none, step 1 views 1 and 2, step 2 views 1 to 4,
            // and step 3 all six. Icons for steps up to n show the selected drawable, and ivSignUp
            // is only set in the position 0 branch.
            override fun onPageSelected(position: Int) {
                if (position == 0) {
                    tvTitle.text = getString(R.string.txt_sign_up)

                    findViewById<ImageView>(R.id.ivSignUp).setImageDrawable(
                        ContextCompat.getDrawable(
                            applicationContext,
                            R.drawable.icon_signup1_selected
                        )
                    )
                    findViewById<ImageView>(R.id.ivUserDetail)
                        .setImageDrawable(
                            ContextCompat.getDrawable(
                                applicationContext,
                                R.drawable.icon_signup2
                            )
                        )
                    findViewById<ImageView>(R.id.ivProducts)
                        .setImageDrawable(
                            ContextCompat.getDrawable(
                                applicationContext,
                                R.drawable.icon_signup3
                            )
                        )
                    findViewById<ImageView>(R.id.ivReference)
                        .setImageDrawable(
                            ContextCompat.getDrawable(
                                applicationContext,
                                R.drawable.icon_signup4
                            )
                        )

                    findViewById<View>(R.id.view1).setBackgroundColor(Color.parseColor("#b497ca"))
                    findViewById<View>(R.id.view2).setBackgroundColor(Color.parseColor("#b497ca"))
                    findViewById<View>(R.id.view3).setBackgroundColor(Color.parseColor("#b497ca"))
                    findViewById<View>(R.id.view4).setBackgroundColor(Color.parseColor("#b497ca"))
                    findViewById<View>(R.id.view5).setBackgroundColor(Color.parseColor("#b497ca"))
                    findViewById<View>(R.id.view6).setBackgroundColor(Color.parseColor("#b497ca"))

                } else if (position == 1) {
                    tvTitle.text = getString(R.string.txt_user_details)
                    findViewById<ImageView>(R.id.ivUserDetail)
                        .setImageDrawable(
                            ContextCompat.getDrawable(
                                applicationContext,
                                R.drawable.icon_signup2_selected
                            )
                        )
                    findViewById<ImageView>(R.id.ivProducts)
                        .setImageDrawable(
                            ContextCompat.getDrawable(
                                applicationContext,
                                R.drawable.icon_signup3
                            )
                        )
                    findViewById<ImageView>(R.id.ivReference)
                        .setImageDrawable(
                            ContextCompat.getDrawable(
                                applicationContext,
                                R.drawable.icon_signup4
                            )
                        )

                    findViewById<View>(R.id.view1).setBackgroundColor(Color.WHITE)
                    findViewById<View>(R.id.view2).setBackgroundColor(Color.WHITE)
                    findViewById<View>(R.id.view3).setBackgroundColor(Color.parseColor("#b497ca"))
                    findViewById<View>(R.id.view4).setBackgroundColor(Color.parseColor("#b497ca"))
                    findViewById<View>(R.id.view5).setBackgroundColor(Color.parseColor("#b497ca"))
                    findViewById<View>(R.id.view6).setBackgroundColor(Color.parseColor("#b497ca"))
                } else if (position == 2) {
                    tvTitle.text = getString(R.string.txt_product)

                    findViewById<ImageView>(R.id.ivUserDetail)
                        .setImageDrawable(
                            ContextCompat.getDrawable(
                                applicationContext,
                                R.drawable.icon_signup2_selected
                            )
                        )
                    findViewById<ImageView>(R.id.ivProducts)
                        .setImageDrawable(
                            ContextCompat.getDrawable(
                                applicationContext,
                                R.drawable.icon_signup3_selected
                            )
                        )
                    findViewById<ImageView>(R.id.ivReference)
                        .setImageDrawable(
                            ContextCompat.getDrawable(
                                applicationContext,
                                R.drawable.icon_signup4
                            )
                        )

                    findViewById<View>(R.id.view1).setBackgroundColor(Color.WHITE)
                    findViewById<View>(R.id.view2).setBackgroundColor(Color.WHITE)
                    findViewById<View>(R.id.view3).setBackgroundColor(Color.WHITE)
                    findViewById<View>(R.id.view4).setBackgroundColor(Color.WHITE)
                    findViewById<View>(R.id.view5).setBackgroundColor(Color.parseColor("#b497ca"))
                    findViewById<View>(R.id.view6).setBackgroundColor(Color.parseColor("#b497ca"))
                } else if (position == 3) {
                    tvTitle.text = getString(R.string.txt_reference)

                    findViewById<ImageView>(R.id.ivUserDetail)
                        .setImageDrawable(
                            ContextCompat.getDrawable(
                                applicationContext,
                                R.drawable.icon_signup2_selected
                            )
                        )
                    findViewById<ImageView>(R.id.ivProducts)
                        .setImageDrawable(
                            ContextCompat.getDrawable(
                                applicationContext,
                                R.drawable.icon_signup3_selected
                            )
                        )
                    findViewById<ImageView>(R.id.ivReference)
                        .setImageDrawable(
                            ContextCompat.getDrawable(
                                applicationContext,
                                R.drawable.icon_signup4_selected
                            )
                        )

                    findViewById<View>(R.id.view1).setBackgroundColor(Color.WHITE)
                    findViewById<View>(R.id.view2).setBackgroundColor(Color.WHITE)
                    findViewById<View>(R.id.view3).setBackgroundColor(Color.WHITE)
                    findViewById<View>(R.id.view4).setBackgroundColor(Color.WHITE)
                    findViewById<View>(R.id.view5).setBackgroundColor(Color.WHITE)
                    findViewById<View>(R.id.view6).setBackgroundColor(Color.WHITE)
                }
            }
        })
    }

    /**
     * The toolbar home arrow goes through onBackPressed, so it steps back through pages just like
     * the hardware back key.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }

        return super.onOptionsItemSelected(item)
    }


    /**
     * Runs the request on the io scheduler and delivers the result on the main thread, so
     * alCountryList is only changed on the UI thread. A failure is only logged and leaves the list
     * as it was.
     */
    private fun getCountryRegionList() {
        val api = APIClient.getClient().create(ApiInterface::class.java)

        api.getCountryLists()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ result ->
                Log.v("IDM", "COUNTRY LIST RESPONSE : " + result.toString())

                // Only a status_code of 200 replaces the list; any other code leaves it unchanged.
                if (result.get("status_code").asInt == 200) {
                    // The list is cleared first, so a repeated successful response replaces the
                    // entries instead of appending to them.
                    alCountryList.clear()

                    val pGson = Gson()
                    // The anonymous TypeToken subclass keeps the generic list type, so Gson can
                    // build CountryList elements instead of untyped maps.
                    val pType: Type = object : TypeToken<ArrayList<CountryList?>?>() {}.getType()
                    val alTemp: ArrayList<CountryList> =
                        pGson.fromJson(result.get("countryRegionData").asJsonArray.toString(), pType)
                    alCountryList.addAll(alTemp)

                }
            }, { throwable ->
                throwable.printStackTrace()
                Log.v("IDM", "COUNTRY LIST RESPONSE FAILED : " + throwable.localizedMessage)
            })

    }


    /**
     * A nested class, not an inner one, so it holds no reference to the activity. Pages are served
     * in the order they were added, and getItem returns the same fragment instance each time.
     */
    class PagerAdapter(fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager) {
        private val fragmentList: ArrayList<Fragment> = ArrayList()
        override fun getCount(): Int {
            return fragmentList.size
        }

        /**
         * Must be called before the adapter is attached to the pager, as initUi does, because
         * adding here does not call notifyDataSetChanged.
         */
        fun addFragment(fragment: Fragment) {
            fragmentList.add(fragment)
        }

        /**
         * Throws IndexOutOfBoundsException for an index outside 0 until the number of added
         * fragments.
         */
        override fun getItem(i: Int): Fragment {
            return fragmentList[i]
        }
    }
}
