/*
 * Collects sign-up form input, including reference lists and optional image files, in one
 * Java-serializable object; none of its fields carry Gson annotations.
 */
package com.app.gdca.model

import java.io.File
import java.io.Serializable

class SignUpData : Serializable {
    var email: String = ""
    var password: String = ""
    var deviceId: String = ""
    var otpVerifyId: String = ""
    var name: String = ""
    var company: String = ""
    var address: String = ""
    var phone: String = ""
    var description: String = ""
    var referenceNameNew: ArrayList<String> = arrayListOf()
    var referenceCompanyNameNew: ArrayList<String> = arrayListOf()
    var referencePhoneNew: ArrayList<String> = arrayListOf()
    var productInfo: String = ""
    var editProductInfo: String = ""
    var country: String = ""
    var region: String = ""
    var regionId: Int = 0
    var countryId: Int = 0
    /**
     * Null by default; java.io.File implements Serializable, so these fields do not stop the
     * object from being Java-serialized.
     */
    var profilePicture: File? = null
    var businessCardPicture: File? = null
}
