/*
 * Top-level Gson model that pairs the domain object with the cem settings; either getter returns
 * null when its key is absent.
 */
package com.tellelin.autodiscovery.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DiscoveryRecord {

    @SerializedName("domain")
    @Expose
    private Domains domain;
    @SerializedName("cem")
    @Expose
    private Cem cem;

    public Domains getDomain() {
        return domain;
    }

    public Cem getCem() {
        return cem;
    }

}
