/*
 * Gson-mapped category that holds a list of Attributes. Each Attributes holds a Category in turn,
 * so the two types can point at each other in deserialised data. Strings and the list start empty,
 * so absent keys read as "" or as an empty list.
 */
package com.app.gdca.model;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;
import java.util.ArrayList;

public class Category implements Serializable {
    @SerializedName("id") private int id;
    @SerializedName("title") private String title = "";
    @SerializedName("sort_order") private int sortOrder;
    /**
     * Kept as a String rather than a boolean, and nothing here interprets its contents.
     */
    @SerializedName("is_min_max") private String isMinMax = "";
    @SerializedName("attributes") private ArrayList<Attributes> alAttributes = new ArrayList<>();

    public int getId() { return id; }
    public void setId(int v) { id = v; }
    public String getTitle() { return title; }
    public void setTitle(String v) { title = v; }
    public int getSortOrder() { return sortOrder; }
    public void setSortOrder(int v) { sortOrder = v; }
    public String getIsMinMax() { return isMinMax; }
    public void setIsMinMax(String v) { isMinMax = v; }
    public ArrayList<Attributes> getAlAttributes() { return alAttributes; }
    public void setAlAttributes(ArrayList<Attributes> v) { alAttributes = v; }
}
