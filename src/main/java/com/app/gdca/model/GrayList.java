/*
 * Gson-mapped read-only contact entry with type, name, phone, e-mail and address strings. Each
 * defaults to an empty string when its key is absent.
 */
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
    public String getName() { return name; }
    public String getPhone() { return phone; }
    public String getEmail() { return email; }
    public String getAddress() { return address; }
}
