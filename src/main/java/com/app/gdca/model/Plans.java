package com.app.gdca.model;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;

public class Plans implements Serializable {
    @SerializedName("id") private String id = "";
    @SerializedName("name") private String name = "";
    @SerializedName("description") private String description = "";
    @SerializedName("price") private String price = "";
    @SerializedName("currencyIsoCode") private String currencyIsoCode = "";
    @SerializedName("billingFrequency") private String billingFrequency = "";

    public String getId() { return id; }
    public void setId(String v) { id = v; }
    public String getName() { return name; }
    public void setName(String v) { name = v; }
    public String getDescription() { return description; }
    public void setDescription(String v) { description = v; }
    public String getPrice() { return price; }
    public void setPrice(String v) { price = v; }
    public String getCurrencyIsoCode() { return currencyIsoCode; }
    public void setCurrencyIsoCode(String v) { currencyIsoCode = v; }
    public String getBillingFrequency() { return billingFrequency; }
    public void setBillingFrequency(String v) { billingFrequency = v; }
}
