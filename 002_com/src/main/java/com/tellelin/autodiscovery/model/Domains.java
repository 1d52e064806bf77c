/*
 * Gson model with a single field bound to the JSON key name; it is null when absent.
 */
package com.tellelin.autodiscovery.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Domains {

    @SerializedName("name")
    @Expose
    private String name;

    public String getName() {
        return name;
    }
}
