/*
 * Gson model that maps a JSON object's "allowedApps" array to a list of WhiteListedApp entries,
 * exposed through a getter and a setter.
 */
package com.pelvaro.work.EMM.AndroidWork.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AllowedAppsInKiosk {

    /**
     * Gson leaves this null when the key is absent, so callers must check for null before
     * iterating.
     */
    @SerializedName("allowedApps")
    @Expose
    private List<WhiteListedApp> whiteListedApps;

    public List<WhiteListedApp> getWhiteListedApps() {
        return whiteListedApps;
    }

    public void setWhiteListedApps(List<WhiteListedApp> whiteListedApps) {
        this.whiteListedApps = whiteListedApps;
    }
}
