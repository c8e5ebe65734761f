/*
 * Gson-mapped response envelope: a status code, message, token, user, payment mode and trial end
 * date as text. It has getters only. The user starts as an empty UserData, so getUser is non-null
 * unless the JSON sets it to null.
 */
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
    public String getMessage() { return message; }
    public String getToken() { return token; }
    public UserData getUser() { return user; }
    public String getPaymentMode() { return paymentMode; }
    public String getTrialPeriodEnd() { return trialPeriodEnd; }
}
