/*
 * Gson model for one entry of Cem's certs list; the name, the content and the validity date all
 * arrive as raw JSON strings and are null when their key is missing.
 */
package com.tellelin.autodiscovery.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Cert {

    @SerializedName("validTillDate")
    @Expose
    private String validTillDate;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("certContent")
    @Expose
    private String certContent;

    public String getValidTillDate() {
        return validTillDate;
    }


    public String getName() {
        return name;
    }


    public String getCertContent() {
        return certContent;
    }

}
