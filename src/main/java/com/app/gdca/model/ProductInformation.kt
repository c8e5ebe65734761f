/*
 * Carries one product entry that Gson maps from snake_case JSON keys such as product_id and
 * approval_status; absent keys leave the defaults of 0 or empty text.
 */
package com.app.gdca.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class ProductInformation : Serializable {
    @SerializedName("id")
    var id: Int = 0
    @SerializedName("product_id")
    var productId: Int = 0
    @SerializedName("title")
    var title: String = ""
    @SerializedName("icon")
    var icon: String = ""
    @SerializedName("status")
    var status: String = ""
    @SerializedName("approval_status")
    var approvalStatus: String = ""
    @SerializedName("product_role")
    var productRole: String = ""
}
