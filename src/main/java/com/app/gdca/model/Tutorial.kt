/*
 * Describes one tutorial entry that Gson reads from snake_case keys; if a key is absent, id and
 * sortOrder stay 0 and the text fields stay empty.
 */
package com.app.gdca.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class Tutorial : Serializable {
    @SerializedName("id")
    var id: Int = 0

    @SerializedName("sort_order")
    var sortOrder: Int = 0

    @SerializedName("title")
    var title: String = ""

    @SerializedName("video_url")
    var videoUrl: String = ""

    @SerializedName("status")
    var status: String = ""

    @SerializedName("created_at")
    var createdAt: String = ""

    @SerializedName("updated_at")
    var updatedAt: String = ""

}
