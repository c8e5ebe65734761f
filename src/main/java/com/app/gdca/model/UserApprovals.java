package com.app.gdca.model;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;
import java.util.ArrayList;

public class UserApprovals implements Serializable {
    @SerializedName("user_product_id") private int userProductId;
    @SerializedName("user_id") private int userId;
    @SerializedName("name") private String name = "";
    @SerializedName("company") private String company = "";
    @SerializedName("address") private String address = "";
    @SerializedName("description") private String description = "";
    @SerializedName("country") private String country = "";
    @SerializedName("region") private String region = "";
    @SerializedName("profile_picture") private String profilePicture = "";
    @SerializedName("business_card_pic") private String businessCardPic = "";
    @SerializedName("created_at") private String createdAt = "";
    @SerializedName("product_info") private ProductInformation productInfo = new ProductInformation();
    @SerializedName("user_reference") private ArrayList<UserReference> aluserReference = new ArrayList<>();

    public int getUserProductId() { return userProductId; }
    public void setUserProductId(int v) { userProductId = v; }
    public int getUserId() { return userId; }
    public void setUserId(int v) { userId = v; }
    public String getName() { return name; }
    public void setName(String v) { name = v; }
    public String getCompany() { return company; }
    public void setCompany(String v) { company = v; }
    public String getAddress() { return address; }
    public void setAddress(String v) { address = v; }
    public String getDescription() { return description; }
    public void setDescription(String v) { description = v; }
    public String getCountry() { return country; }
    public void setCountry(String v) { country = v; }
    public String getRegion() { return region; }
    public void setRegion(String v) { region = v; }
    public String getProfilePicture() { return profilePicture; }
    public void setProfilePicture(String v) { profilePicture = v; }
    public String getBusinessCardPic() { return businessCardPic; }
    public void setBusinessCardPic(String v) { businessCardPic = v; }
    public String getCreatedAt() { return createdAt; }
    public void setCreatedAt(String v) { createdAt = v; }
    public ProductInformation getProductInfo() { return productInfo; }
    public void setProductInfo(ProductInformation v) { productInfo = v; }
    public ArrayList<UserReference> getAluserReference() { return aluserReference; }
    public void setAluserReference(ArrayList<UserReference> v) { aluserReference = v; }
}
