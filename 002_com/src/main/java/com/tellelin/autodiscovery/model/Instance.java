/*
 * Gson model for the instance object nested in Cem, which is read only through its getters.
 */
package com.tellelin.autodiscovery.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Instance {

    @SerializedName("name")
    @Expose
    private String name;
    /**
     * useSSL and portNumber are boxed, so a missing key yields null, and unboxing that value
     * throws NullPointerException.
     */
    @SerializedName("useSSL")
    @Expose
    private Boolean useSSL;
    @SerializedName("portNumber")
    @Expose
    private Integer portNumber;
    @SerializedName("hostName")
    @Expose
    private String hostName;

    public String getHostName() {
        return hostName;
    }

    public String getName() {
        return name;
    }

    public Boolean getUseSSL() {
        return useSSL;
    }

    public Integer getPortNumber() {
        return portNumber;
    }
}
