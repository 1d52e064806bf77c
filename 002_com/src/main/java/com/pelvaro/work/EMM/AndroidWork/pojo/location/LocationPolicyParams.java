/*
 * Gson model at the top of the location policy. It holds an optional managed-device section, an
 * optional managed-profile section and an applyToCope flag, and each section carries its own
 * GeoFence.
 */
package com.pelvaro.work.EMM.AndroidWork.pojo.location;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LocationPolicyParams {

  /**
   * The JSON key is "managedDevice" while the field is managedDeviceInfo, and likewise
   * "managedProfile" maps to managedProfileInfo. Either section is null when its key is absent.
   */
  @SerializedName("managedDevice")
  @Expose
  private ManagedDevice managedDeviceInfo;
  @SerializedName("managedProfile")
  @Expose
  private ManagedProfile managedProfileInfo;
  /**
   * Primitive, so an absent key reads false and never null.
   */
  @SerializedName("applyToCope")
  @Expose
  private boolean applyToCope;

  public ManagedDevice getManagedDeviceInfo() {
    return managedDeviceInfo;
  }

  public void setManagedDeviceInfo(ManagedDevice managedDeviceInfo) {
    this.managedDeviceInfo = managedDeviceInfo;
  }

  public ManagedProfile getManagedProfileInfo() {
    return managedProfileInfo;
  }

  public void setManagedProfileInfo(ManagedProfile managedProfileInfo) {
    this.managedProfileInfo = managedProfileInfo;
  }

  public boolean isApplyToCope() {
    return applyToCope;
  }

  public void setApplyToCope(boolean applyToCope) {
    this.applyToCope = applyToCope;
  }
}
