/*
 * Gson-mapped approval request: the user-product id and the user id, the applicant's profile
 * strings, one ProductInformation and a list of UserReference. Fields have getters only, so values
 * come from deserialisation. Unlike UserData, the product_info key here maps to a single object,
 * not a list.
 */
package com.app.gdca.model;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;
import java.util.ArrayList;

public class UserApprovals implements Serializable {
    /**
     * Two distinct ints from two keys, and each reads 0 when its key is missing.
     */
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
    /**
     * Created with the instance, so getProductInfo is non-null unless the JSON sets it to null.
     */
    @SerializedName("product_info") private ProductInformation productInfo = new ProductInformation();
    /**
     * The field keeps its lowercase u, and getAluserReference follows it; the list starts empty.
     */
    @SerializedName("user_reference") private ArrayList<UserReference> aluserReference = new ArrayList<>();

    public int getUserProductId() { return userProductId; }
    public int getUserId() { return userId; }
    public String getName() { return name; }
    public String getCompany() { return company; }
    public String getAddress() { return address; }
    public String getDescription() { return description; }
    public String getCountry() { return country; }
    public String getRegion() { return region; }
    public String getProfilePicture() { return profilePicture; }
    public String getBusinessCardPic() { return businessCardPic; }
    public String getCreatedAt() { return createdAt; }
    public ProductInformation getProductInfo() { return productInfo; }
    public ArrayList<UserReference> getAluserReference() { return aluserReference; }
}
