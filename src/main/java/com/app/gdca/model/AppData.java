/*
 * Holds process-wide UI and session state behind a singleton: four typefaces, a product list, one
 * FilterData, a new-post flag and the current conversation id. getInstance ties the singleton to
 * an application context. A call whose resolved context differs from the stored one replaces the
 * whole object, so every value set on the old instance is lost. Callers share the returned object
 * and mutate its lists directly.
 */
package com.app.gdca.model;

import android.content.Context;
import android.graphics.Typeface;
import java.util.ArrayList;

public class AppData {
    private static AppData instance;
    private static Context app;
    private final Typeface fontRegular = Typeface.DEFAULT;
    private final Typeface fontMedium = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    private final Typeface fontLight = Typeface.create("sans-serif-light", Typeface.NORMAL);
    private final Typeface fontBold = Typeface.DEFAULT_BOLD;
    private final ArrayList<Product> alProdAttribute = new ArrayList<>();
    private final FilterData filterData = new FilterData();
    private boolean newPostAdded;
    /**
     * Starts at -1 and keeps that value until setCurrConversationId is called.
     */
    private int currConversationId = -1;

    public static synchronized AppData getInstance(Context context) {
        // Uses the given context itself when it reports no application context, so the comparison
        // below still has a key.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The check compares references, so a call with another context builds a fresh AppData and
        // drops the filters, the flag and the conversation id held by the old one.
        if (instance == null || app != appContext) { instance = new AppData(); app = appContext; }
        return instance;
    }

    public Typeface getFontRegular() { return fontRegular; }
    public Typeface getFontMedium() { return fontMedium; }
    public Typeface getFontLight() { return fontLight; }
    public Typeface getFontBold() { return fontBold; }
    public ArrayList<Product> getAlProdAttribute() { return alProdAttribute; }
    public FilterData getFilterData() { return filterData; }
    public boolean isNewPostAdded() { return newPostAdded; }
    public void setNewPostAdded(boolean v) { newPostAdded = v; }
    public int getCurrConversationId() { return currConversationId; }
    public void setCurrConversationId(int v) { currConversationId = v; }
}
