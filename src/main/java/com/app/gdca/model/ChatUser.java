/*
 * Gson-mapped conversation entry: the conversation id, the other user's id and contact strings,
 * picture strings, and the conversation's last message as a nested ChatMessage. These user fields
 * are kept flat here instead of being nested in a UserData. Every string starts empty and
 * lastMessage starts as an empty ChatMessage. A key absent from the JSON therefore still gives a
 * non-null value, while an explicit JSON null replaces it.
 */
package com.app.gdca.model;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;

public class ChatUser implements Serializable {
    /**
     * Both ids are plain ints and read 0 when their keys are missing.
     */
    @SerializedName("conversation_id") private int conversationId;
    @SerializedName("user_id") private int userId;
    @SerializedName("email") private String email = "";
    @SerializedName("name") private String name = "";
    @SerializedName("company") private String company = "";
    @SerializedName("address") private String address = "";
    @SerializedName("phone") private String phone = "";
    @SerializedName("description") private String description = "";
    @SerializedName("profile_pic") private String profilePic = "";
    @SerializedName("business_card_pic") private String businessCardPic = "";
    /**
     * Building a ChatUser also builds a ChatMessage, which builds a UserData with its UserDetails
     * and two empty lists plus an empty attachment list. Each instance carries that whole default
     * chain.
     */
    @SerializedName("last_message") private ChatMessage lastMessage = new ChatMessage();

    public int getConversationId() { return conversationId; }
    public void setConversationId(int v) { conversationId = v; }
    public int getUserId() { return userId; }
    public void setUserId(int v) { userId = v; }
    public String getEmail() { return email; }
    public void setEmail(String v) { email = v; }
    public String getName() { return name; }
    public void setName(String v) { name = v; }
    public String getCompany() { return company; }
    public void setCompany(String v) { company = v; }
    public String getAddress() { return address; }
    public void setAddress(String v) { address = v; }
    public String getPhone() { return phone; }
    public void setPhone(String v) { phone = v; }
    public String getDescription() { return description; }
    public void setDescription(String v) { description = v; }
    public String getProfilePic() { return profilePic; }
    public void setProfilePic(String v) { profilePic = v; }
    public String getBusinessCardPic() { return businessCardPic; }
    public void setBusinessCardPic(String v) { businessCardPic = v; }
    public ChatMessage getLastMessage() { return lastMessage; }
    public void setLastMessage(ChatMessage v) { lastMessage = v; }
}
