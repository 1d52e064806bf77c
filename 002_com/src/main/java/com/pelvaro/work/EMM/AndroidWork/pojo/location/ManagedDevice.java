/*
 * Gson model for the "managedDevice" section of LocationPolicyParams, holding a GeoFence under the
 * key "geofence" and an integer location sharing strength.
 */
package com.pelvaro.work.EMM.AndroidWork.pojo.location;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ManagedDevice {

    @SerializedName("geofence")
    @Expose
    private GeoFence geoFenceInfo;
    /**
     * Boxed, so it reads null when the key is absent; unboxing it to an int then throws
     * NullPointerException.
     */
    @SerializedName("locationSharingStrength")
    @Expose
    private Integer locationSharingStrength;

    public Integer getLocationSharingStrength() {
        return locationSharingStrength;
    }

    public void setLocationSharingStrength(Integer locationSharingStrength) {
        this.locationSharingStrength = locationSharingStrength;
    }

    public GeoFence getGeoFenceInfo() {
        return geoFenceInfo;
    }

    public void setGeoFenceInfo(GeoFence geoFenceInfo) {
        this.geoFenceInfo = geoFenceInfo;
    }
}
