/*
 * Gson model for one entry of the allowedApps list in AllowedAppsInKiosk, holding a package
 * identifier and a lock-task status string.
 */
package com.pelvaro.work.EMM.AndroidWork.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class WhiteListedApp {

    /**
     * The JSON key is "packageInfo" while the field is packageId. The field can be renamed freely,
     * but changing the annotation breaks parsing.
     */
    @SerializedName("packageInfo")
    @Expose
    private String packageId;
    /**
     * Stored as the raw string from the JSON and not parsed or checked here.
     */
    @SerializedName("lockTaskStatus")
    @Expose
    private String lockTaskStatus;

    public String getLockTaskStatus() {
        return lockTaskStatus;
    }

    public void setLockTaskStatus(String lockTaskStatus) {
        this.lockTaskStatus = lockTaskStatus;
    }

    public String getPackageId() {
        return packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

}
