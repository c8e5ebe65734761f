/*
 * Plain holder of filter inputs: user, company and description text, an any-or-active string,
 * demand/supply choices and selected products. No field carries @SerializedName, and every field
 * starts empty rather than null. AppData keeps one instance for the process, so values set here
 * last until AppData replaces itself.
 */
package com.app.gdca.model;

import java.io.Serializable;
import java.util.ArrayList;

public class FilterData implements Serializable {
    private String userName = "";
    private String companyName = "";
    private String description = "";
    private String anyOrActive = "";
    private ArrayList<String> alDemandSupply = new ArrayList<>();
    /**
     * A list separate from AppData's own alProdAttribute, so adding to one does not change the
     * other.
     */
    private ArrayList<Product> alProdAttribute = new ArrayList<>();

    public String getUserName() { return userName; }
    public void setUserName(String v) { userName = v; }
    public String getCompanyName() { return companyName; }
    public void setCompanyName(String v) { companyName = v; }
    public String getDescription() { return description; }
    public void setDescription(String v) { description = v; }
    public String getAnyOrActive() { return anyOrActive; }
    public void setAnyOrActive(String v) { anyOrActive = v; }
    public ArrayList<String> getAlDemandSupply() { return alDemandSupply; }
    public void setAlDemandSupply(ArrayList<String> v) { alDemandSupply = v; }
    public ArrayList<Product> getAlProdAttribute() { return alProdAttribute; }
    public void setAlProdAttribute(ArrayList<Product> v) { alProdAttribute = v; }
}
