/*
 * Gson-mapped team entry: registration status, e-mail and creation time as strings, plus the
 * member's UserData. The UserData is created with the instance, so getUser is non-null unless the
 * JSON sets it to null.
 */
package com.app.gdca.model;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;

public class MyTeam implements Serializable {
    @SerializedName("registration_status") private String registrationStatus = "";
    @SerializedName("email") private String email = "";
    @SerializedName("created_at") private String createdAt = "";
    @SerializedName("user") private UserData user = new UserData();

    public String getRegistrationStatus() { return registrationStatus; }
    public String getEmail() { return email; }
    public String getCreatedAt() { return createdAt; }
    public UserData getUser() { return user; }
}
