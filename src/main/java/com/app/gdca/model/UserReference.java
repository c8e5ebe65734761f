/*
 * Gson-mapped read-only reference contact with name, company name and phone, each defaulting to an
 * empty string. UserData and UserApprovals hold lists of it.
 */
package com.app.gdca.model;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;

public class UserReference implements Serializable {
    @SerializedName("name") private String name = "";
    @SerializedName("company_name") private String companyName = "";
    @SerializedName("phone") private String phone = "";

    public String getName() { return name; }
    public String getCompanyName() { return companyName; }
    public String getPhone() { return phone; }
}
