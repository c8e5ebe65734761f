/*
 * Gson-mapped attribute node that can nest: each attribute carries its Category and a list of
 * sub-attributes of its own type, so trees of any depth can be read from JSON. Fields without
 * @SerializedName are matched by Gson under their own field names. Defaults are set in the field
 * initialisers, so a key missing from the JSON leaves an empty string, an empty object or an empty
 * list rather than null. An explicit JSON null still replaces them.
 */
package com.app.gdca.model;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;
import java.util.ArrayList;

public class Attributes implements Serializable {
    @SerializedName("id") private int id;
    @SerializedName("title") private String title = "";
    @SerializedName("sort_order") private int sortOrder;
    @SerializedName("parent_sort_order") private int parentSortOrder;
    /**
     * A float beside the two int orders, so it can hold a value between whole-number positions; it
     * is 0 until set.
     */
    private float newSortOrder;
    @SerializedName("category") private Category category = new Category();
    /**
     * Same type as the enclosing class, so each sub-attribute can hold its own sub-attributes.
     */
    @SerializedName("sub_attributes") private ArrayList<Attributes> alSubAttributes = new ArrayList<>();
    private ArrayList<String> alAttrVals = new ArrayList<>();
    private int totalCount;
    private boolean selected;

    public int getId() { return id; }
    public void setId(int v) { id = v; }
    public String getTitle() { return title; }
    public void setTitle(String v) { title = v; }
    public int getSortOrder() { return sortOrder; }
    public void setSortOrder(int v) { sortOrder = v; }
    public int getParentSortOrder() { return parentSortOrder; }
    public void setParentSortOrder(int v) { parentSortOrder = v; }
    public float getNewSortOrder() { return newSortOrder; }
    public void setNewSortOrder(float v) { newSortOrder = v; }
    public Category getCategory() { return category; }
    public void setCategory(Category v) { category = v; }
    public ArrayList<Attributes> getAlSubAttributes() { return alSubAttributes; }
    public void setAlSubAttributes(ArrayList<Attributes> v) { alSubAttributes = v; }
    public ArrayList<String> getAlAttrVals() { return alAttrVals; }
    public void setAlAttrVals(ArrayList<String> v) { alAttrVals = v; }
    public int getTotalCount() { return totalCount; }
    public void setTotalCount(int v) { totalCount = v; }
    public boolean isSelected() { return selected; }
    public void setSelected(boolean v) { selected = v; }
}
