/*
 * Gson wrapper holding one Attributes under the attributes key; it defaults to an empty
 * Attributes.
 */
package com.app.gdca.model;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;

public class PostAttribute implements Serializable {
    @SerializedName("attributes") private Attributes attributes = new Attributes();

    public Attributes getAttributes() { return attributes; }
}
