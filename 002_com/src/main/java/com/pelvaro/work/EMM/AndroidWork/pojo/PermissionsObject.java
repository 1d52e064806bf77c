/*
 * Gson model for one permission entry, pairing an app name with an integer grant status. It is the
 * element type of every list in AppPermissions.
 */
package com.pelvaro.work.EMM.AndroidWork.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PermissionsObject {

    @SerializedName("appName")
    @Expose
    private String appName;
    /**
     * Boxed, so a missing grantStatus key reads as null rather than 0.
     */
    @SerializedName("grantStatus")
    @Expose
    private Integer grantStatus;

    public Integer getGrantStatus() {
        return grantStatus;
    }

    public void setGrantStatus(Integer grantStatus) {
        this.grantStatus = grantStatus;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

}
