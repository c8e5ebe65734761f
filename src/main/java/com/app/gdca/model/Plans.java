/*
 * Gson-mapped plan with read-only fields. Its id and price are Strings, and its keys are camelCase
 * (currencyIsoCode, billingFrequency) rather than the snake_case used by the other models. The
 * JSON must use exactly those names.
 */
package com.app.gdca.model;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;

public class Plans implements Serializable {
    @SerializedName("id") private String id = "";
    @SerializedName("name") private String name = "";
    @SerializedName("description") private String description = "";
    /**
     * The price stays text, and nothing here parses it or pairs it with the currency.
     */
    @SerializedName("price") private String price = "";
    @SerializedName("currencyIsoCode") private String currencyIsoCode = "";
    @SerializedName("billingFrequency") private String billingFrequency = "";

    public String getId() { return id; }
    public String getName() { return name; }
    public String getDescription() { return description; }
    public String getPrice() { return price; }
    public String getCurrencyIsoCode() { return currencyIsoCode; }
    public String getBillingFrequency() { return billingFrequency; }
}
