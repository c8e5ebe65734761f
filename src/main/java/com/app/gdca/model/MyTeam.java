package com.app.gdca.model;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;

public class MyTeam implements Serializable {
    @SerializedName("registration_status") private String registrationStatus = "";
    @SerializedName("email") private String email = "";
    @SerializedName("created_at") private String createdAt = "";
    @SerializedName("user") private UserData user = new UserData();

    public String getRegistrationStatus() { return registrationStatus; }
    public void setRegistrationStatus(String v) { registrationStatus = v; }
    public String getEmail() { return email; }
    public void setEmail(String v) { email = v; }
    public String getCreatedAt() { return createdAt; }
    public void setCreatedAt(String v) { createdAt = v; }
    public UserData getUser() { return user; }
    public void setUser(UserData v) { user = v; }
}
