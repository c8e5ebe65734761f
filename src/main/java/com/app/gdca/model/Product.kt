/*
 * Holds one product read by Gson, with its categories, paired min/max text values and an exclude
 * flag; every field starts non-null.
 */
package com.app.gdca.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class Product : Serializable {
    @SerializedName("id")
    var id: Int = 0
    @SerializedName("title")
    var title: String = ""
    @SerializedName("icon")
    var icon: String = ""
    @SerializedName("status")
    var status: String = ""
    @SerializedName("categories")
    val alCategories = ArrayList<Category>()
    /**
     * These fields have no SerializedName, so Gson uses the Kotlin field names as their JSON keys.
     */
    var priceMin: String = ""
    var priceMax: String = ""
    var caratMin: String = ""
    var caratMax: String = ""
    var stoneMin: String = ""
    var stoneMax: String = ""
    var isExclude: Boolean = false

}
