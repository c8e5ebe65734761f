/*
 * Runs a four-step form for creating a post, or for editing one when the intent says so, with each
 * step held as a fragment in a pager. initData runs before initUi, so the intent extras are read
 * into the public fields before the pages are built. In edit mode, setPostData copies the passed
 * post into string fields and leaves empty strings where the post has no value. The back key and
 * the toolbar's up arrow both move back one page, and the screen closes only from the first page.
 * A page-change listener repaints the step icons and connector bars to show progress.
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
import com.app.gdca.fragments.FragmentAddPost1
import com.app.gdca.fragments.FragmentAddPost2
import com.app.gdca.fragments.FragmentAddPost3
import com.app.gdca.fragments.FragmentAddPost4
import com.app.gdca.model.Attributes
import com.app.gdca.model.PostData
import com.app.gdca.model.Product

import java.io.File

class ActivityAddPost : ActivityBase() {

    /**
     * Assigned in initUi. In this file, pages change only when currentItem is set.
     */
    lateinit var vpAddPost: NonSwipeableViewPager
    private lateinit var adpAddPost: PagerAdapter
    var isEditPost: Boolean = false
    /**
     * Filled from the PRODUCTS intent extra in initData.
     */
    lateinit var alProdAttribute: ArrayList<Product>
    /**
     * Created empty in initData and not filled in this file.
     */
    lateinit var hashAttributes: HashMap<Int, Attributes>
    lateinit var selectedProduct: Product
    var productId: Int = 0
    /**
     * Starts as "Demand" and is replaced by the post's value in edit mode.
     */
    var demandOrSupply: String = "Demand"
    /**
     * The price, carat and stone bounds are held as strings and stay "" unless the edited post has
     * a non-null value for them.
     */
    var minPrice: String = ""
    var maxPrice: String = ""
    var caratMin: String = ""
    var caratMax: String = ""
    var stoneMin: String = ""
    var stoneMax: String = ""
    var description: String = ""
    /**
     * Each image string stays "" unless the edited post has a non-null, non-empty value for that
     * slot.
     */
    var imageOne: String = ""
    var imageTwo: String = ""
    var imageThree: String = ""
    var imageFour: String = ""
    /**
     * These file slots start null and are not set in this file.
     */
    var imageFile1: File? = null
    var imageFile2: File? = null
    var imageFile3: File? = null
    var imageFile4: File? = null
    /**
     * Starts empty on every launch, including edit mode.
     */
    lateinit var alRemovedImages: ArrayList<String>

    /**
     * A blank PostData when adding; replaced by the POST_DATA extra when editing.
     */
    lateinit var selectedPost: PostData

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        setContentView(R.layout.activity_add_post)

        // initData must come first: the fields it fills are meant to be ready before initUi
        // creates the pages.
        initData()
        initUi()
    }

    /**
     * Steps back one page at a time, for example 3 to 2 to 1 to 0. Only on page 0 does the
     * activity close with the slide animation.
     */
    override fun onBackPressed() {
        if (vpAddPost.currentItem == 3) {
            vpAddPost.currentItem = 2
        } else if (vpAddPost.currentItem == 2) {
            vpAddPost.currentItem = 1
        } else if (vpAddPost.currentItem == 1) {
            vpAddPost.currentItem = 0
        } else {
            super.onBackPressed()
            // Applied after the super call so this animation is used for the exit.
            overridePendingTransition(R.anim.slide_in_from_left_to_right, R.anim.slide_out_from_left_to_right)
            finish()
        }
    }

    override fun initData() {
        super.initData()

        // Defaults to false, so a launch without this extra opens in add mode.
        isEditPost = intent.getBooleanExtra("IS_EDIT_POST", false)

        selectedProduct = Product()

        alRemovedImages = ArrayList()

        alProdAttribute = ArrayList()
        hashAttributes = HashMap()

        // The PRODUCTS extra is required: the cast to a non-null list fails when it is absent.
        alProdAttribute.addAll(intent.getSerializableExtra("PRODUCTS") as ArrayList<Product>)

        selectedPost = PostData()

        if (isEditPost) {
            // In edit mode the POST_DATA extra is required for the same reason, and it replaces
            // the blank PostData made above.
            selectedPost = intent.getSerializableExtra("POST_DATA") as PostData
            setPostData(selectedPost)
        }
    }

    /**
     * Copies a stored post into the form fields. Nullable numbers become strings only when
     * present, so a null minPrice leaves minPrice as "".
     */
    private fun setPostData(postData: PostData) {
        productId = postData.productId

        demandOrSupply = postData.demandOrSupply

        if (postData.minPrice != null)
            minPrice = postData.minPrice.toString()

        if (postData.maxPrice != null)
            maxPrice = postData.maxPrice.toString()

        if (postData.caratMin != null)
            caratMin = postData.caratMin.toString()

        if (postData.caratMax != null)
            caratMax = postData.caratMax.toString()

        if (postData.stoneMin != null)
            stoneMin = postData.stoneMin.toString()

        if (postData.stoneMax != null)
            stoneMax = postData.stoneMax.toString()

        // Copied without a null check, unlike the numeric fields.
        description = postData.description

        // A null or empty image value both leave the slot at "", so callers only need to test for
        // "".
        if (postData.imageOne != null && postData.imageOne != "")
            imageOne = postData.imageOne

        if (postData.imageTwo != null && postData.imageTwo != "")
            imageTwo = postData.imageTwo

        if (postData.imageThree != null && postData.imageThree != "")
            imageThree = postData.imageThree

        if (postData.imageFour != null && postData.imageFour != "")
            imageFour = postData.imageFour


        // Logs the four raw image values from the post under the IDM tag.
        Log.v("IDM", "ADD POST : ATTRIBUTE SIZE : ${postData.imageOne}, ${postData.imageTwo}, ${postData.imageThree}, ${postData.imageFour}")
    }

    private fun initUi() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)

        // The icon is set on the toolbar before it becomes the support action bar.
        toolbar.navigationIcon = ContextCompat.getDrawable(applicationContext, R.mipmap.icon_header_back)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.title = ""
        // Showing home as up puts the back arrow in place. Its press reaches onOptionsItemSelected
        // as android.R.id.home.
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME or ActionBar.DISPLAY_HOME_AS_UP)

        val tvTitle = findViewById<TextView>(R.id.tvTitle)
        // When appData is null, the safe call yields null and the default typeface is used.
        tvTitle.typeface = appData?.getFontRegular()

        vpAddPost = findViewById(R.id.vpAddPost)
        // A limit of 4 is more than the three neighbours any page can have, so all four step
        // fragments stay attached and keep their state while the user moves between steps.
        vpAddPost.offscreenPageLimit = 4
        adpAddPost = PagerAdapter(supportFragmentManager)
        // The order of these calls fixes the page positions 0 to 3 that onBackPressed and
        // onPageSelected rely on.
        adpAddPost.addFragment(FragmentAddPost1.createInstance())
        adpAddPost.addFragment(FragmentAddPost2.createInstance())
        adpAddPost.addFragment(FragmentAddPost3.createInstance())
        adpAddPost.addFragment(FragmentAddPost4.createInstance())
        vpAddPost.adapter = adpAddPost

        vpAddPost.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {


            }

            // Position 0 marks only step 1 selected and paints all six connector bars #b497ca.
            // Each later position selects the steps up to it and turns more bars white: position 1
            // turns view1 and view2 white, position 2 turns view1 to view4 white, and position 3
            // turns all six white. ivStep1 is only set here at position 0, so it keeps its
            // selected icon on the later pages.
            override fun onPageSelected(position: Int) {
                if (position == 0) {
                    findViewById<ImageView>(R.id.ivStep1).setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.icon_post1_selected))
                    findViewById<ImageView>(R.id.ivStep2).setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.icon_post2))
                    findViewById<ImageView>(R.id.ivStep3).setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.icon_post3))
                    findViewById<ImageView>(R.id.ivStep4).setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.icon_post4))

                    findViewById<View>(R.id.view1).setBackgroundColor(Color.parseColor("#b497ca"))
                    findViewById<View>(R.id.view2).setBackgroundColor(Color.parseColor("#b497ca"))
                    findViewById<View>(R.id.view3).setBackgroundColor(Color.parseColor("#b497ca"))
                    findViewById<View>(R.id.view4).setBackgroundColor(Color.parseColor("#b497ca"))
                    findViewById<View>(R.id.view5).setBackgroundColor(Color.parseColor("#b497ca"))
                    findViewById<View>(R.id.view6).setBackgroundColor(Color.parseColor("#b497ca"))

                } else if (position == 1) {
                    findViewById<ImageView>(R.id.ivStep2).setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.icon_post2_selected))
                    findViewById<ImageView>(R.id.ivStep3).setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.icon_post3))
                    findViewById<ImageView>(R.id.ivStep4).setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.icon_post4))

                    findViewById<View>(R.id.view1).setBackgroundColor(Color.WHITE)
                    findViewById<View>(R.id.view2).setBackgroundColor(Color.WHITE)
                    findViewById<View>(R.id.view3).setBackgroundColor(Color.parseColor("#b497ca"))
                    findViewById<View>(R.id.view4).setBackgroundColor(Color.parseColor("#b497ca"))
                    findViewById<View>(R.id.view5).setBackgroundColor(Color.parseColor("#b497ca"))
                    findViewById<View>(R.id.view6).setBackgroundColor(Color.parseColor("#b497ca"))

                } else if (position == 2) {
                    findViewById<ImageView>(R.id.ivStep2).setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.icon_post2_selected))
                    findViewById<ImageView>(R.id.ivStep3).setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.icon_post3_selected))
                    findViewById<ImageView>(R.id.ivStep4).setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.icon_post4))

                    findViewById<View>(R.id.view1).setBackgroundColor(Color.WHITE)
                    findViewById<View>(R.id.view2).setBackgroundColor(Color.WHITE)
                    findViewById<View>(R.id.view3).setBackgroundColor(Color.WHITE)
                    findViewById<View>(R.id.view4).setBackgroundColor(Color.WHITE)
                    findViewById<View>(R.id.view5).setBackgroundColor(Color.parseColor("#b497ca"))
                    findViewById<View>(R.id.view6).setBackgroundColor(Color.parseColor("#b497ca"))

                } else if (position == 3) {
                    findViewById<ImageView>(R.id.ivStep2).setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.icon_post2_selected))
                    findViewById<ImageView>(R.id.ivStep3).setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.icon_post3_selected))
                    findViewById<ImageView>(R.id.ivStep4).setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.icon_post4_selected))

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
     * Sends the up arrow through onBackPressed, so it steps back one page exactly like the back
     * key.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null && item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Returns fragment instances it was given by position instead of creating them in getItem. The
     * count is simply the list size.
     */
    class PagerAdapter(fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager) {
        private var fragmentList: ArrayList<Fragment> = ArrayList()

        override fun getItem(position: Int): Fragment {
            return fragmentList[position]
        }

        override fun getCount(): Int {
            return fragmentList.size
        }

        /**
         * Appends to the end, so the call order sets each fragment's position. initUi adds all
         * four before the adapter is attached to the pager.
         */
        fun addFragment(fragment: Fragment) {
            fragmentList.add(fragment)
        }
    }
}
