package com.app.gdca.model;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;

public class UserWrapper implements Serializable {
    @SerializedName("status_code") private int statusCode;
    @SerializedName("message") private String message = "";
    @SerializedName("token") private String token = "";
    @SerializedName("user") private UserData user = new UserData();
    @SerializedName("payment_mode") private String paymentMode = "";
    @SerializedName("trial_period_end") private String trialPeriodEnd = "";

    public int getStatusCode() { return statusCode; }
    public void setStatusCode(int v) { statusCode = v; }
    public String getMessage() { return message; }
    public void setMessage(String v) { message = v; }
    public String getToken() { return token; }
    public void setToken(String v) { token = v; }
    public UserData getUser() { return user; }
    public void setUser(UserData v) { user = v; }
    public String getPaymentMode() { return paymentMode; }
    public void setPaymentMode(String v) { paymentMode = v; }
    public String getTrialPeriodEnd() { return trialPeriodEnd; }
    public void setTrialPeriodEnd(String v) { trialPeriodEnd = v; }
}
