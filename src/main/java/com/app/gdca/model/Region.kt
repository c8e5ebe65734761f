/*
 * Holds a region read by Gson, tied to its country through countryId from country_id.
 */
package com.app.gdca.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class Region : Serializable {
    @SerializedName("country_id")
    var countryId: Int = 0
    @SerializedName("id")
    var id: Int = 0
    @SerializedName("title")
    var title: String = ""
}
