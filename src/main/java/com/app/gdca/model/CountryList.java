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
    @SerializedName("regions") private ArrayList<Region> alRegion = new ArrayList<>();

    public String getName() { return name; }
    public void setName(String v) { name = v; }
    public String getDialCode() { return dialCode; }
    public void setDialCode(String v) { dialCode = v; }
    public String getCode() { return code; }
    public void setCode(String v) { code = v; }
    public int getId() { return id; }
    public void setId(int v) { id = v; }
    public String getTitle() { return title; }
    public void setTitle(String v) { title = v; }
    public ArrayList<Region> getAlRegion() { return alRegion; }
    public void setAlRegion(ArrayList<Region> v) { alRegion = v; }
}
