/*
 * Gson-mapped user profile, nested as the user in posts, messages, team entries and UserWrapper.
 * It carries two ids, account strings, profile strings, notification settings as strings, a nested
 * UserDetails with overlapping profile fields, and lists of ProductInformation and UserReference.
 * Every string starts empty and each nested object or list is created with the instance, so absent
 * keys read as empty values. An explicit JSON null still replaces them. The flat fields and those
 * inside userDetail are stored separately, so setting one does not update the other.
 */
package com.app.gdca.model;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;
import java.util.ArrayList;

public class UserData implements Serializable {
    /**
     * id and user_id are two separate keys, and both read 0 when missing.
     */
    @SerializedName("id") private int id;
    @SerializedName("user_id") private int userId;
    @SerializedName("email") private String email = "";
    @SerializedName("status") private String status = "";
    @SerializedName("system_role") private String systemRole = "";
    /**
     * Reads 0 when the key is absent, and nothing in this class treats 0 specially.
     */
    @SerializedName("parent_user_id") private int parentUserId;
    /**
     * The JSON key is spelled otp_verifiy_id while the Java name is otpVerifyId. The key has to
     * match the incoming JSON exactly, spelling included.
     */
    @SerializedName("otp_verifiy_id") private String otpVerifyId = "";
    @SerializedName("name") private String name = "";
    @SerializedName("company") private String company = "";
    @SerializedName("address") private String address = "";
    @SerializedName("phone") private String phone = "";
    @SerializedName("description") private String description = "";
    @SerializedName("profile_picture") private String profilePicture = "";
    @SerializedName("business_card_pic") private String businessCardPic = "";
    @SerializedName("country") private String country = "";
    @SerializedName("region") private String region = "";
    /**
     * Both notification settings are strings, not booleans, and their values are not checked here.
     */
    @SerializedName("email_notification") private String emailNotification = "";
    @SerializedName("push_notification") private String pushNotification = "";
    /**
     * Repeats the name, company, address, phone, description, pictures, country and region under
     * user_detail. Both copies are filled from the JSON independently.
     */
    @SerializedName("user_detail") private UserDetails userDetail = new UserDetails();
    /**
     * product_info maps to a list here, while UserApprovals maps the same key to one object.
     * AccountTest reads product_id and id from each entry after login.
     */
    @SerializedName("product_info") private ArrayList<ProductInformation> alProductInfo = new ArrayList<>();
    /**
     * Same lowercase-u naming as in UserApprovals; starts empty.
     */
    @SerializedName("user_reference") private ArrayList<UserReference> aluserReference = new ArrayList<>();

    public int getId() { return id; }
    public void setId(int v) { id = v; }
    public int getUserId() { return userId; }
    public void setUserId(int v) { userId = v; }
    public String getEmail() { return email; }
    public void setEmail(String v) { email = v; }
    public String getStatus() { return status; }
    public void setStatus(String v) { status = v; }
    public String getSystemRole() { return systemRole; }
    public void setSystemRole(String v) { systemRole = v; }
    public int getParentUserId() { return parentUserId; }
    public void setParentUserId(int v) { parentUserId = v; }
    public String getOtpVerifyId() { return otpVerifyId; }
    public void setOtpVerifyId(String v) { otpVerifyId = v; }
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
    public String getEmailNotification() { return emailNotification; }
    public void setEmailNotification(String v) { emailNotification = v; }
    public String getPushNotification() { return pushNotification; }
    public void setPushNotification(String v) { pushNotification = v; }
    public UserDetails getUserDetail() { return userDetail; }
    public void setUserDetail(UserDetails v) { userDetail = v; }
    public ArrayList<ProductInformation> getAlProductInfo() { return alProductInfo; }
    public void setAlProductInfo(ArrayList<ProductInformation> v) { alProductInfo = v; }
    public ArrayList<UserReference> getAluserReference() { return aluserReference; }
    public void setAluserReference(ArrayList<UserReference> v) { aluserReference = v; }
}
