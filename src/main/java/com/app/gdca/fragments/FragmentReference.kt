/*
 * Collects three business references (name, company, phone) for the sign-up or edit-profile flow
 * of the host ActivitySignUp, each in an expandable RecyclerView row. The adapter records each
 * bound row holder in mViewHolders by position, and validation and submission read the typed text
 * straight from those holders rather than from a separate model. On submit, the texts are
 * validated, copied into the host's signUpData lists, and posted as a multipart request to either
 * the sign-up or the edit-profile endpoint, depending on the host's isEditProfile flag. An
 * edit-profile reply of 401 asks for a token refresh, and getRefreshedToken stores the new token
 * and sends the edit again. The code casts its activity to ActivitySignUp throughout, so it only
 * works hosted there.
 */
package com.app.gdca.fragments

import android.app.Activity.RESULT_OK
import android.content.Context
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.app.gdca.ActivitySignUp
import com.app.gdca.AppConstants
import com.app.gdca.R
import com.app.gdca.TokenCallBack
import com.app.gdca.model.AppData
import com.app.gdca.model.UserData
import com.app.gdca.model.UserWrapper
import com.app.hy.util.NetWorkConnection
import com.google.gson.GsonBuilder
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams

import cz.msebera.android.httpclient.Header

import java.nio.charset.Charset
import java.util.ArrayList
import java.util.HashMap

import net.cachapa.expandablelayout.ExpandableLayout

import org.json.JSONObject

/**
 * Fragment for the reference step; it implements TokenCallBack so a refreshed token can come back
 * to it and retry the profile edit.
 */
class FragmentReference : FragmentBase(), TokenCallBack {

    private lateinit var rvReference: RecyclerView
    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var adpReference: AdapterReference
    private lateinit var listDataHeader: ArrayList<String>
    private lateinit var listDataChild: HashMap<String, List<String>>
    private lateinit var btnSubmit: Button
    private lateinit var rlAnimate: RelativeLayout

    /**
     * Order matters here: prepareListData must run before initUi, because initUi sizes the view
     * cache from listDataHeader and hands that list to the adapter, and lateinit would throw if it
     * were still unset.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        layoutView = inflater.inflate(R.layout.fragment_reference, null)
        setTokenCallBack(this)
        initData()
        prepareListData()
        initUi()
        return layoutView
    }

    /**
     * Receives a refreshed token, saves it on libFile and repeats editProfile, whose new client
     * then sends the new bearer token; sign-up never requests a refresh, so only the edit path
     * comes back here.
     */
    override fun getRefreshedToken(result: String) {
        libFile?.setToken(result)
        editProfile()
    }

    override fun initData() {
        super.initData()
    }

    private fun initUi() {
        rvReference = layoutView!!.findViewById(R.id.rvReference)
        linearLayoutManager = LinearLayoutManager(activity)
        rvReference.layoutManager = linearLayoutManager
        // The rows' holders keep what the user typed: with room for all of them in the cache,
        // a row scrolled away keeps its holder and none is rebound to another reference
        rvReference.setItemViewCacheSize(listDataHeader.size)
        // The adapter gets the application context, which it uses for drawables and the AppData
        // font instance, and the RecyclerView so it can scroll to a row while it expands.
        adpReference = AdapterReference(activity!!.applicationContext, listDataHeader, rvReference)
        rvReference.adapter = adpReference

        btnSubmit = layoutView!!.findViewById(R.id.btnSubmit)
        btnSubmit.typeface = appData?.getFontRegular()
        // Submit flow: hide the keyboard, stop at the first empty field, copy the three rows into
        // signUpData, then send only if a network is present; offline, the copied data stays in
        // signUpData and an alert is shown.
        btnSubmit.setOnClickListener {
            hideSoftKeyboard()
            if (!validated()) return@setOnClickListener
            setUpReferenceData()
            if (NetWorkConnection.isNetworkConnected(activity!!)) {
                // The host's isEditProfile flag picks the request: a new account goes to
                // userSignUp, an existing one to the authenticated editProfile.
                if (!(activity as ActivitySignUp).isEditProfile) {
                    userSignUp()
                } else {
                    editProfile()
                }
            } else {
                showOkAlertMessage(getString(R.string.txt_message), getString(R.string.txt_no_internet_connection), false)
            }
        }

        rlAnimate = layoutView!!.findViewById(R.id.rlAnimate)
    }

    /**
     * Holder list indexed by adapter position, so index 0 is reference 1 and index 2 is reference
     * 3; the adapter fills it on bind and the watchers keep each slot on its holder, while
     * validated and setUpReferenceData read from it.
     */
    var mViewHolders: ArrayList<AdapterReference.MyViewHolder> = ArrayList<AdapterReference.MyViewHolder>()

    /**
     * Rebuilds the three reference lists in row order, so index i of the name, company and phone
     * lists always describes the same reference; it runs only after validated has returned true,
     * which needs holders at indexes 0 to 2, so the fixed indexes exist on that path.
     */
    private fun setUpReferenceData() {
        try {
            (activity as ActivitySignUp).signUpData.referenceNameNew?.clear()
            (activity as ActivitySignUp).signUpData.referenceNameNew?.add(mViewHolders.get(0).etName.text.toString())
            (activity as ActivitySignUp).signUpData.referenceNameNew?.add(mViewHolders.get(1).etName.text.toString())
            (activity as ActivitySignUp).signUpData.referenceNameNew?.add(mViewHolders.get(2).etName.text.toString())
            (activity as ActivitySignUp).signUpData.referenceCompanyNameNew?.clear()
            (activity as ActivitySignUp).signUpData.referenceCompanyNameNew?.add(mViewHolders.get(0).etCompany.text.toString())
            (activity as ActivitySignUp).signUpData.referenceCompanyNameNew?.add(mViewHolders.get(1).etCompany.text.toString())
            (activity as ActivitySignUp).signUpData.referenceCompanyNameNew?.add(mViewHolders.get(2).etCompany.text.toString())
            (activity as ActivitySignUp).signUpData.referencePhoneNew?.clear()
            (activity as ActivitySignUp).signUpData.referencePhoneNew?.add(mViewHolders.get(0).etPhone.text.toString())
            (activity as ActivitySignUp).signUpData.referencePhoneNew?.add(mViewHolders.get(1).etPhone.text.toString())
            (activity as ActivitySignUp).signUpData.referencePhoneNew?.add(mViewHolders.get(2).etPhone.text.toString())
        } catch (e: Exception) {
            // Any exception is only printed, and the lists keep whatever was added before it.
            e.printStackTrace()
        }

    }

    /**
     * Checks reference 1 name, company, phone, then reference 2, then reference 3, and shows the
     * snackbar for the first empty field only; empty means exactly "", so a field of spaces
     * passes. Example: reference 1 complete and reference 2 with name "A" but an empty company
     * gives the reference-2 company error and false.
     */
    private fun validated(): Boolean {
        Log.v("IDM", "VIEW HOLDER SIZE : " + mViewHolders.size)
        // The first row is expected to have been bound already, since it is the top row of the
        // list.
        val mViewHolder0 = mViewHolders.get(0)

        if (mViewHolder0.etName.text.toString().equals("")) {
            showSnackBar(layoutView!!.findViewById(R.id.llMainContainer), getString(R.string.txt_err_ref1_name))
            return false
        }
        if (mViewHolder0.etCompany.text.toString().equals("")) {
            showSnackBar(layoutView!!.findViewById(R.id.llMainContainer), getString(R.string.txt_err_ref1_company_name))
            return false
        }
        if (mViewHolder0.etPhone.text.toString().equals("")) {
            showSnackBar(layoutView!!.findViewById(R.id.llMainContainer), getString(R.string.txt_err_ref1_phone))
            return false
        }

        // A reference whose row was never shown has no holder yet, and counts as empty
        val mViewHolder1 = mViewHolders.getOrNull(1)

        if (mViewHolder1 == null || mViewHolder1.etName.text.toString().equals("")) {
            showSnackBar(layoutView!!.findViewById(R.id.llMainContainer), getString(R.string.txt_err_ref2_name))
            return false
        }
        if (mViewHolder1.etCompany.text.toString().equals("")) {
            showSnackBar(layoutView!!.findViewById(R.id.llMainContainer), getString(R.string.txt_err_ref2_company_name))
            return false
        }
        if (mViewHolder1.etPhone.text.toString().equals("")) {
            showSnackBar(layoutView!!.findViewById(R.id.llMainContainer), getString(R.string.txt_err_ref2_phone))
            return false
        }

        // Same rule as for reference 2: no holder means the third row was never bound, and that is
        // reported as its missing name.
        val mViewHolder2 = mViewHolders.getOrNull(2)

        if (mViewHolder2 == null || mViewHolder2.etName.text.toString().equals("")) {
            showSnackBar(layoutView!!.findViewById(R.id.llMainContainer), getString(R.string.txt_err_ref3_name))
            return false
        }
        if (mViewHolder2.etCompany.text.toString().equals("")) {
            showSnackBar(layoutView!!.findViewById(R.id.llMainContainer), getString(R.string.txt_err_ref3_company_name))
            return false
        }
        if (mViewHolder2.etPhone.text.toString().equals("")) {
            showSnackBar(layoutView!!.findViewById(R.id.llMainContainer), getString(R.string.txt_err_ref3_phone))
            return false
        }
        return true
    }

    /**
     * The three titles fix the row count: the adapter's getItemCount returns listDataHeader.size,
     * so adding a title adds a row and enlarges the view cache in initUi.
     */
    private fun prepareListData() {
        listDataHeader = ArrayList()
        listDataChild = HashMap()
        listDataHeader.add("REFERENCE 1")
        listDataHeader.add("REFERENCE 2")
        listDataHeader.add("REFERENCE 3")
        val one = ArrayList<String>()
        one.add("1")
        val two = ArrayList<String>()
        two.add("1")
        val three = ArrayList<String>()
        three.add("1")

        // Adding child data
        listDataChild.put(listDataHeader[0], one)
        // listDataChild maps each title to a one-entry list, but only listDataHeader is passed on
        // to the adapter.
        listDataChild.put(listDataHeader[1], two)
        listDataChild.put(listDataHeader[2], three)
    }

    /**
     * Sends the edited profile with the current references, authenticated by the bearer token held
     * in libFile at the time of the call.
     */
    private fun editProfile() {
        val client = AsyncHttpClient()
        client.setTimeout(60000000)
        // A retry after a token refresh builds a new client, so this header then carries the new
        // token.
        client.addHeader("Authorization", "Bearer " + libFile?.token)

        // Every value except user_id comes from the host's shared signUpData, which
        // setUpReferenceData has just updated with the references.
        val signUpData = (activity as ActivitySignUp).signUpData
        val params = RequestParams()
        try {
            params.put("user_id", libFile?.userId)
            params.put("phone", signUpData.phone);
            params.put("otp_verifiy_id", signUpData.otpVerifyId);
            params.put("name", signUpData.name);
            params.put("company", signUpData.company);
            params.put("address", signUpData.address);
            params.put("description", signUpData.description);
            // The edit path sends editProductInfo, while sign-up sends productInfo together with
            // country and region.
            params.put("product_info", signUpData.editProductInfo);

            // Each reference list goes in whole, so the server receives the three values in the
            // same row order as the other two lists.
            params.put("ref_name", signUpData.referenceNameNew)
            params.put("ref_comp_name", signUpData.referenceCompanyNameNew)
            params.put("ref_phone", signUpData.referencePhoneNew)

            Log.v("IDM", "BUSINESS PROFILE PIC : " + (signUpData.businessCardPicture != null))
            // Each picture is added in its own try, so an exception while adding one is printed
            // and the other picture and the request still go ahead.
            try {
                if (signUpData.profilePicture != null) {
                    params.put("profile_picture", signUpData.profilePicture)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                if (signUpData.businessCardPicture != null) {
                    params.put("business_card_pic", signUpData.businessCardPicture)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        Log.v("IDM", "URL EDIT PROFILE : http://203.0.113.10/api/editprofile, \n " + params.toString())
        // onStart shows rlAnimate as the busy overlay for the length of the request.
        client.post(AppConstants.URL_EDIT_PROFILE, params, object : AsyncHttpResponseHandler() {
            override fun onStart() {
                super.onStart()
                rlAnimate.visibility = View.VISIBLE
            }

            // A 2xx HTTP status only means the call got through; the status_code field in the JSON
            // body decides whether the edit succeeded.
            override fun onSuccess(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?) {
                rlAnimate.visibility = View.GONE
                try {
                    val result = String(responseBody!!, Charset.forName("UTF-8"))
                    Log.v("IDM", "EDIT PROFILE RESPONSE : " + result)
                    val jObj = JSONObject(result)
                    // Only status_code 200 counts: userInformation is parsed into UserData and
                    // stored as the current user, and RESULT_OK is set before the activity
                    // finishes so the caller can see the success.
                    if (jObj.has("status_code") && jObj.getInt("status_code") == 200) {
                        val userData = GsonBuilder().create().fromJson(jObj.getJSONObject("userInformation").toString(), UserData::class.java)
                        libFile?.setCurrentUser(userData, activity!!)

                        activity?.setResult(RESULT_OK)
                        (activity as ActivitySignUp).finishSignUpActivity()
                    } else {
                        // Any other code shows the server's own message.
                        showOkAlertMessage(getString(R.string.txt_failed), jObj.getString("message")!!, false)
                    }
                } catch (e: Exception) {
                    // A null body or a missing key ends here, only printed; the overlay was
                    // already hidden at the start of onSuccess.
                    e.printStackTrace()
                }

            }

            override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable?) {
                // On 401 the overlay stays visible while the token is refreshed, because
                // getRefreshedToken starts a new editProfile, whose handlers then show or hide it
                // again.
                if (statusCode == 401) {
                    rlAnimate.visibility = View.VISIBLE
                    refreshToken()
                } else {
                    rlAnimate.visibility = View.GONE
                    showOkAlertMessage(getString(R.string.txt_failed), getString(R.string.txt_something_wrong), false)
                }
                error?.printStackTrace()
                Log.v("IDM", "EDIT PROFILE RESPONSE FAILED : " + error?.message + "::" + error?.localizedMessage)
            }
        })
    }

    /**
     * Creates the account: no Authorization header, the credentials and device id from signUpData,
     * a fixed device_type of "android", the profile and location fields, and the references.
     */
    private fun userSignUp() {
        val client = AsyncHttpClient()
        client.setTimeout(60000000)
        val signUpData = (activity as? ActivitySignUp)!!.signUpData
        val params = RequestParams()
        try {
            params.put("email", signUpData.email)
            params.put("password", signUpData.password)
            params.put("device_id", signUpData.deviceId)
            params.put("device_type", "android")
            params.put("otp_verifiy_id", signUpData.otpVerifyId)
            params.put("name", signUpData.name)
            params.put("company", signUpData.company)
            params.put("address", signUpData.address)
            params.put("phone", signUpData.phone)
            params.put("description", signUpData.description)

            params.put("ref_name", signUpData.referenceNameNew)
            params.put("ref_comp_name", signUpData.referenceCompanyNameNew)
            params.put("ref_phone", signUpData.referencePhoneNew)

            params.put("product_info", signUpData.productInfo)
            params.put("country_id", signUpData.countryId)
            params.put("region_id", signUpData.regionId)
            try {
                if (signUpData.profilePicture != null) {
                    params.put("profile_picture", signUpData.profilePicture)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                if (signUpData.businessCardPicture != null) {
                    params.put("business_card_pic", signUpData.businessCardPicture)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Params are not logged here since they carry the password
        Log.v("IDM", "URL SIGNUP : http://203.0.113.10/api/auth/signup")
        client.post(AppConstants.URL_USER_SIGNUP, params, object : AsyncHttpResponseHandler() {
            override fun onStart() {
                super.onStart()
                rlAnimate.visibility = View.VISIBLE
            }

            // The whole body is parsed into UserWrapper; statusCode 200 or 201 counts as created.
            override fun onSuccess(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?) {
                rlAnimate.visibility = View.GONE
                try {
                    val result = String(responseBody!!, Charset.forName("UTF-8"))
                    Log.v("IDM", "SIGN UP RESPONSE : " + result)

                    val userWrapper = GsonBuilder().create().fromJson(result, UserWrapper::class.java)
                    if (userWrapper.statusCode == 200 || userWrapper.statusCode == 201) {
                        // Success shows a toast and finishes the activity without calling
                        // setResult, unlike the edit path.
                        Toast.makeText(activity, "Your account created successfully!!!", Toast.LENGTH_LONG).show()
                        (activity as? ActivitySignUp)!!.finishSignUpActivity()
                    } else {
                        // Any other statusCode shows the message returned by the server.
                        showOkAlertMessage(getString(R.string.txt_failed), userWrapper.message, false)
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

            // Every failure, including 401, shows the generic alert; sign-up has no token refresh.
            override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable?) {
                rlAnimate.visibility = View.GONE
                showOkAlertMessage(getString(R.string.txt_failed), getString(R.string.txt_something_wrong), false)
                error?.printStackTrace()
                Log.v("IDM", "SIGN UP RESPONSE FAILED : " + error?.message + "::" + error?.localizedMessage)

            }
        })
    }


    /**
     * Inner adapter class, so it can write the fragment's mViewHolders and read the host
     * activity's isEditProfile and signUpData.
     */
    inner class AdapterReference(context: Context, alReferences: ArrayList<String>, rvReference: RecyclerView)
        : RecyclerView.Adapter<AdapterReference.MyViewHolder>() {
        private val UNSELECTED = -1
        /**
         * selectedItem is private and never reassigned, so it stays -1 and each position ==
         * selectedItem test is false: no row is marked selected, and in sign-up mode every row
         * after the first starts collapsed.
         */
        private var selectedItem = UNSELECTED
        internal var mcontext: Context? = null
        internal var appData: AppData? = null
        internal var alReferences: ArrayList<String>? = null
        internal var rvReference: RecyclerView? = null

        init {
            this.mcontext = context
            this.appData = AppData.getInstance(mcontext!!)
            this.alReferences = alReferences
            this.rvReference = rvReference
        }

        /**
         * One row per title, three with the titles set in prepareListData.
         */
        override fun getItemCount(): Int {
            return alReferences!!.size
        }

        /**
         * Inflating with the parent but attachToRoot false lets the row keep its layout parameters
         * while RecyclerView adds it itself.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val view: View = LayoutInflater.from(parent.context).inflate(R.layout.item_reference, parent, false)
            return MyViewHolder(view);
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            // The list holds the holder now showing each position: a rebuilt page or a rebound
            // position replaces the one it had
            if (position < mViewHolders.size) mViewHolders[position] = holder else mViewHolders.add(holder)
            holder.tvTitle.text = alReferences!!.get(position)
            holder.ivExpand.setSelected(position == selectedItem)

            // Sign-up mode: the first row opens with animation and a minus icon, and the other
            // rows are collapsed without animation.
            if (!(activity as ActivitySignUp).isEditProfile) {
                if (position == 0) {
                    holder.expandableLayout.setExpanded(true, true)
                    holder.ivExpand.setImageDrawable(ContextCompat.getDrawable(mcontext!!, R.drawable.icon_minus))
                } else {
                    holder.expandableLayout.setExpanded(position == selectedItem, false)
                }

            } else {
                // Edit mode opens every row and fills it from signUpData only when all three lists
                // hold an entry for that position. Example: lists of size 2 fill rows 0 and 1 and
                // leave row 2 with whatever text it already has.
                holder.expandableLayout.setExpanded(true, true)
                holder.ivExpand.setImageDrawable(ContextCompat.getDrawable(mcontext!!, R.drawable.icon_minus))

                val nameList = (activity as ActivitySignUp).signUpData.referenceNameNew
                val companyList = (activity as ActivitySignUp).signUpData.referenceCompanyNameNew
                val phoneList = (activity as ActivitySignUp).signUpData.referencePhoneNew

                if (position == 0 && nameList.size > 0 && companyList.size > 0 && phoneList.size > 0) {
                    holder.etName.text = nameList[0]
                    holder.etCompany.text = companyList[0]
                    holder.etPhone.text = phoneList[0]
                }
                if (position == 1 && nameList.size > 1 && companyList.size > 1 && phoneList.size > 1) {
                    holder.etName.text = nameList[1]
                    holder.etCompany.text = companyList[1]
                    holder.etPhone.text = phoneList[1]
                }
                if (position == 2 && nameList.size > 2 && companyList.size > 2 && phoneList.size > 2) {
                    holder.etName.text = nameList[2]
                    holder.etCompany.text = companyList[2]
                    holder.etPhone.text = phoneList[2]
                }
            }

            // The overshoot interpolator makes the expand and collapse animation run slightly past
            // its end and settle back.
            holder.expandableLayout.setInterpolator(OvershootInterpolator())
            // After each edit the watcher removes the list entry at the holder's current adapter
            // position and inserts this holder there, so that slot again refers to the holder
            // whose text validated and setUpReferenceData read.
            holder.etName.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    mViewHolders.removeAt(holder.adapterPosition)
                    mViewHolders.add(holder.adapterPosition, holder)
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }
            })
            // Same re-pinning as the name watcher, run after each change to the company field.
            holder.etCompany.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    mViewHolders.removeAt(holder.adapterPosition)
                    mViewHolders.add(holder.adapterPosition, holder)
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }
            })
            // Same re-pinning again, run after each change to the phone field.
            holder.etPhone.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    mViewHolders.removeAt(holder.adapterPosition)
                    mViewHolders.add(holder.adapterPosition, holder)
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }
            })

            // The tap toggles the row: collapsing shows the add icon and expanding shows the minus
            // icon, so the icon shows what the next tap will do.
            holder.ivExpand.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (holder.expandableLayout.isExpanded()) {
                        holder.ivExpand.setImageDrawable(ContextCompat.getDrawable(mcontext!!, R.drawable.icon_add))
                        holder.expandableLayout.collapse()
                    } else {
                        holder.ivExpand.setImageDrawable(ContextCompat.getDrawable(mcontext!!, R.drawable.icon_minus))
                        holder.expandableLayout.expand()
                    }
                }
            })

            // While a row is expanding, the list scrolls toward the position that was bound here,
            // so the opened fields come into view.
            holder.expandableLayout.setOnExpansionUpdateListener(object : ExpandableLayout.OnExpansionUpdateListener {
                override fun onExpansionUpdate(expansionFraction: Float, state: Int) {
                    if (state == ExpandableLayout.State.EXPANDING) {
                        rvReference!!.smoothScrollToPosition(position)
                    }
                }
            })
        }

        /**
         * Finds the row's views once and applies the regular font to the title and the three input
         * fields; the text fields are typed as TextView, so callers use only their text.
         */
        inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvTitle: TextView
            var ivExpand: ImageView
            val expandableLayout: ExpandableLayout
            val etName: TextView
            val etCompany: TextView
            val etPhone: TextView

            init {
                tvTitle = view.findViewById(R.id.tvTitle)
                tvTitle.typeface = appData?.getFontRegular()
                ivExpand = view.findViewById(R.id.ivExpand)
                expandableLayout = view.findViewById(R.id.expandableLayout)

                etName = view.findViewById(R.id.etName)
                etName.typeface = appData?.getFontRegular()
                etCompany = view.findViewById(R.id.etCompany)
                etCompany.typeface = appData?.getFontRegular()
                etPhone = view.findViewById(R.id.etPhone)
                etPhone.typeface = appData?.getFontRegular()
            }
        }
    }

    companion object {
        /**
         * Factory with no arguments, since the fragment builds its data in onCreateView and reads
         * the rest from its host activity.
         */
        fun createInstance(): FragmentReference = FragmentReference()
    }
}
