/*
 * Gson model for the "managedProfile" section of LocationPolicyParams, holding a flag for
 * GPS-disabled notification and a GeoFence under the key "geofence".
 */
package com.pelvaro.work.EMM.AndroidWork.pojo.location;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ManagedProfile {

  @SerializedName("notifyIfGpsDisabled")
  @Expose
  private Boolean notifyIfGpsDisabled;
  @SerializedName("geofence")
  @Expose
  private GeoFence geoFenceInfo;

  /**
   * Returns a Boolean that is null when the key was absent, so callers must check for null before
   * treating it as true or false.
   */
  public Boolean isNotifyIfGpsDisabled() {
    return notifyIfGpsDisabled;
  }

  public void setNotifyIfGpsDisabled(Boolean notifyIfGpsDisabled) {
    this.notifyIfGpsDisabled = notifyIfGpsDisabled;
  }

  public GeoFence getGeoFenceInfo() {
    return geoFenceInfo;
  }

  public void setGeoFenceInfo(GeoFence geoFenceInfo) {
    this.geoFenceInfo = geoFenceInfo;
  }
}
