/*
 * Gson-mapped attachment of a chat message: an id, the attachment string and a creation time kept
 * as unparsed text. An absent string key reads as an empty string.
 */
package com.app.gdca.model;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;

public class ChatAttachments implements Serializable {
    @SerializedName("id") private int id;
    @SerializedName("attachment") private String attachment = "";
    @SerializedName("created_at") private String createdAt = "";

    public int getId() { return id; }
    public void setId(int v) { id = v; }
    public String getAttachment() { return attachment; }
    public void setAttachment(String v) { attachment = v; }
    public String getCreatedAt() { return createdAt; }
    public void setCreatedAt(String v) { createdAt = v; }
}
