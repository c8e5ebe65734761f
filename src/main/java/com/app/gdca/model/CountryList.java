/*
 * Gson-mapped country entry with name, dial code, code, id, title and its regions. It has getters
 * only, so its values come from deserialisation.
 */
package com.app.gdca.model;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;
import java.util.ArrayList;

public class CountryList implements Serializable {
    @SerializedName("name") private String name = "";
    @SerializedName("dial_code") private String dialCode = "";
    @SerializedName("code") private String code = "";
    @SerializedName("id") private int id;
    @SerializedName("title") private String title = "";
    /**
     * Starts empty, so a country whose JSON has no regions key yields an empty list rather than
     * null.
     */
    @SerializedName("regions") private ArrayList<Region> alRegion = new ArrayList<>();

    public String getName() { return name; }
    public String getDialCode() { return dialCode; }
    public String getCode() { return code; }
    public int getId() { return id; }
    public String getTitle() { return title; }
    public ArrayList<Region> getAlRegion() { return alRegion; }
}
