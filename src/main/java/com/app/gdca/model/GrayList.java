package com.app.gdca.model;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;

public class GrayList implements Serializable {
    @SerializedName("type") private String type = "";
    @SerializedName("name") private String name = "";
    @SerializedName("phone") private String phone = "";
    @SerializedName("email") private String email = "";
    @SerializedName("address") private String address = "";

    public String getType() { return type; }
    public void setType(String v) { type = v; }
    public String getName() { return name; }
    public void setName(String v) { name = v; }
    public String getPhone() { return phone; }
    public void setPhone(String v) { phone = v; }
    public String getEmail() { return email; }
    public void setEmail(String v) { email = v; }
    public String getAddress() { return address; }
    public void setAddress(String v) { address = v; }
}
