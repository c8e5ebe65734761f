/*
 * Gson-mapped block of profile fields, nested as userDetail in UserData: user id, name, company,
 * address, phone, description, picture strings, country and region. Every string defaults to
 * empty, so an absent key reads as "". A getter returns null only when the JSON holds an explicit
 * null. These fields mirror UserData's flat ones but are stored apart from them, and country and
 * region are plain strings here.
 */
package com.app.gdca.model;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;

public class UserDetails implements Serializable {
    /**
     * Reads 0 when the key is missing, and this class holds no other id.
     */
    @SerializedName("user_id") private int userId;
    @SerializedName("name") private String name = "";
    @SerializedName("company") private String company = "";
    @SerializedName("address") private String address = "";
    @SerializedName("phone") private String phone = "";
    @SerializedName("description") private String description = "";
    @SerializedName("profile_picture") private String profilePicture = "";
    @SerializedName("business_card_pic") private String businessCardPic = "";
    @SerializedName("country") private String country = "";
    @SerializedName("region") private String region = "";

    public int getUserId() { return userId; }
    public void setUserId(int v) { userId = v; }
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
    public String getProfilePicture() { return profilePicture; }
    public void setProfilePicture(String v) { profilePicture = v; }
    public String getBusinessCardPic() { return businessCardPic; }
    public void setBusinessCardPic(String v) { businessCardPic = v; }
    public String getCountry() { return country; }
    public void setCountry(String v) { country = v; }
    public String getRegion() { return region; }
    public void setRegion(String v) { region = v; }
}
