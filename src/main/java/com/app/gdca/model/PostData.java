/*
 * Gson-mapped post. It holds its owner and product both as ids and as nested objects, a
 * demand-or-supply string, description, status, creation time, up to four image strings, price,
 * carat and stone ranges as text, and its attributes. Attributes arrive wrapped one per
 * PostAttribute, while alAttributes has no key and holds Attributes directly; nothing here copies
 * between the two lists. Most references start non-null, but favPost and the six range strings
 * start null.
 */
package com.app.gdca.model;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;
import java.util.ArrayList;

public class PostData implements Serializable {
    @SerializedName("id") private int id;
    @SerializedName("user_id") private int userId;
    /**
     * productId and userId are separate ints from the nested product and user, and nothing keeps
     * them in step.
     */
    @SerializedName("product_id") private int productId;
    /**
     * Created per instance, so an absent key leaves an empty Product or UserData rather than null.
     */
    @SerializedName("product") private Product product = new Product();
    @SerializedName("user") private UserData user = new UserData();
    @SerializedName("demand_or_supply") private String demandOrSupply = "";
    @SerializedName("description") private String description = "";
    @SerializedName("status") private String status = "";
    @SerializedName("created_at") private String createdAt = "";
    /**
     * No initialiser, so favPost stays null when the key is missing or null, and readers have to
     * check for null.
     */
    @SerializedName("fav_post") private FavouritePost favPost;
    /**
     * Four fixed image slots, each an empty string by default.
     */
    @SerializedName("image_one") private String imageOne = "";
    @SerializedName("image_two") private String imageTwo = "";
    @SerializedName("image_three") private String imageThree = "";
    @SerializedName("image_four") private String imageFour = "";
    /**
     * These six range values have no default and are text rather than numbers. Each stays null
     * when its key is missing, unlike the empty-string fields above.
     */
    @SerializedName("min_price") private String minPrice;
    @SerializedName("max_price") private String maxPrice;
    @SerializedName("carat_min") private String caratMin;
    @SerializedName("carat_max") private String caratMax;
    @SerializedName("stone_min") private String stoneMin;
    @SerializedName("stone_max") private String stoneMax;
    /**
     * Each element wraps one Attributes, so reaching an attribute takes getAttributes() on every
     * item.
     */
    @SerializedName("post_attributes") private ArrayList<PostAttribute> alPostAttributes = new ArrayList<>();
    private ArrayList<Attributes> alAttributes = new ArrayList<>();

    public int getId() { return id; }
    public void setId(int v) { id = v; }
    public int getUserId() { return userId; }
    public void setUserId(int v) { userId = v; }
    public int getProductId() { return productId; }
    public void setProductId(int v) { productId = v; }
    public Product getProduct() { return product; }
    public void setProduct(Product v) { product = v; }
    public UserData getUser() { return user; }
    public void setUser(UserData v) { user = v; }
    public String getDemandOrSupply() { return demandOrSupply; }
    public void setDemandOrSupply(String v) { demandOrSupply = v; }
    public String getDescription() { return description; }
    public void setDescription(String v) { description = v; }
    public String getStatus() { return status; }
    public void setStatus(String v) { status = v; }
    public String getCreatedAt() { return createdAt; }
    public void setCreatedAt(String v) { createdAt = v; }
    public FavouritePost getFavPost() { return favPost; }
    public void setFavPost(FavouritePost v) { favPost = v; }
    public String getImageOne() { return imageOne; }
    public void setImageOne(String v) { imageOne = v; }
    public String getImageTwo() { return imageTwo; }
    public void setImageTwo(String v) { imageTwo = v; }
    public String getImageThree() { return imageThree; }
    public void setImageThree(String v) { imageThree = v; }
    public String getImageFour() { return imageFour; }
    public void setImageFour(String v) { imageFour = v; }
    public String getMinPrice() { return minPrice; }
    public void setMinPrice(String v) { minPrice = v; }
    public String getMaxPrice() { return maxPrice; }
    public void setMaxPrice(String v) { maxPrice = v; }
    public String getCaratMin() { return caratMin; }
    public void setCaratMin(String v) { caratMin = v; }
    public String getCaratMax() { return caratMax; }
    public void setCaratMax(String v) { caratMax = v; }
    public String getStoneMin() { return stoneMin; }
    public void setStoneMin(String v) { stoneMin = v; }
    public String getStoneMax() { return stoneMax; }
    public void setStoneMax(String v) { stoneMax = v; }
    public ArrayList<PostAttribute> getAlPostAttributes() { return alPostAttributes; }
    public void setAlPostAttributes(ArrayList<PostAttribute> v) { alPostAttributes = v; }
    public ArrayList<Attributes> getAlAttributes() { return alAttributes; }
    public void setAlAttributes(ArrayList<Attributes> v) { alAttributes = v; }
}
