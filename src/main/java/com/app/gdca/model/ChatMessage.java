/*
 * Gson-mapped chat message: its own id, its conversation id, its sender's id, the text, a read
 * marker and a creation time as text. It also holds the sender's UserData and a list of
 * ChatAttachments. The nested object and the list are created with the instance, so getUser and
 * getAlAttachment are non-null unless the JSON sets them to null.
 */
package com.app.gdca.model;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;
import java.util.ArrayList;

public class ChatMessage implements Serializable {
    @SerializedName("id") private int id;
    @SerializedName("conversation_id") private int conversationId;
    @SerializedName("user_id") private int userId;
    @SerializedName("text") private String text = "";
    /**
     * An int rather than a boolean, and this class puts no range on it.
     */
    @SerializedName("read") private int read;
    @SerializedName("created_at") private String createdAt = "";
    private String notificationType = "";
    @SerializedName("user") private UserData user = new UserData();
    @SerializedName("attachments") private ArrayList<ChatAttachments> alAttachment = new ArrayList<>();

    public int getId() { return id; }
    public void setId(int v) { id = v; }
    public int getConversationId() { return conversationId; }
    public void setConversationId(int v) { conversationId = v; }
    public int getUserId() { return userId; }
    public void setUserId(int v) { userId = v; }
    public String getText() { return text; }
    public void setText(String v) { text = v; }
    public int getRead() { return read; }
    public void setRead(int v) { read = v; }
    public String getCreatedAt() { return createdAt; }
    public void setCreatedAt(String v) { createdAt = v; }
    public String getNotificationType() { return notificationType; }
    public void setNotificationType(String v) { notificationType = v; }
    public UserData getUser() { return user; }
    public void setUser(UserData v) { user = v; }
    public ArrayList<ChatAttachments> getAlAttachment() { return alAttachment; }
    public void setAlAttachment(ArrayList<ChatAttachments> v) { alAttachment = v; }
}
