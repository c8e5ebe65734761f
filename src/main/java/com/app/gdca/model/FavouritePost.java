/*
 * Gson-mapped favourite marker holding only an id, readable but not settable.
 */
package com.app.gdca.model;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;

public class FavouritePost implements Serializable {
    @SerializedName("id") private int id;

    public int getId() { return id; }
}
