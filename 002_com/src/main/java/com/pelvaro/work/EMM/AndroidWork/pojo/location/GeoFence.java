/*
 * Gson model for a "geofence" object, the type used by both ManagedDevice and ManagedProfile. It
 * holds two on/off flags plus nested center, radius, poll interval, timeout and breach objects.
 * Center, Radius, PollInterval and Timeout come from this same package without imports. Each
 * nested field stays null when its key is absent, so callers walking into it, for example
 * getBreachInfo().getAction(), must check every step for null.
 */
package com.pelvaro.work.EMM.AndroidWork.pojo.location;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GeoFence {

  /**
   * Boxed Boolean: absent means null, which is neither true nor false.
   */
  @SerializedName("enableGeoFencing")
  @Expose
  private Boolean enableGeoFencing;
  @SerializedName("enableLocationTracking")
  @Expose
  private Boolean enableLocationTracking;
  @SerializedName("center")
  @Expose
  private Center center;
  @SerializedName("radius")
  @Expose
  private Radius radius;
  @SerializedName("pollInterval")
  @Expose
  private PollInterval pollInterval;
  @SerializedName("timeout")
  @Expose
  private Timeout timeout;
  /**
   * The JSON key is "onBreach" but the field and its accessors use the name breachInfo.
   */
  @SerializedName("onBreach")
  @Expose
  private Breach breachInfo;

  /**
   * Although named like a boolean getter, this returns a Boolean that may be null, and using it
   * directly in an if throws NullPointerException when the key was missing.
   */
  public Boolean isEnableGeoFencing() {
    return enableGeoFencing;
  }

  public void setEnableGeoFencing(Boolean enableGeoFencing) {
    this.enableGeoFencing = enableGeoFencing;
  }

  /**
   * The same null case applies here when enableLocationTracking is absent.
   */
  public Boolean isEnableLocationTracking() {
    return enableLocationTracking;
  }

  public void setEnableLocationTracking(Boolean enableLocationTracking) {
    this.enableLocationTracking = enableLocationTracking;
  }

  public Center getCenter() {
    return center;
  }

  public void setCenter(Center center) {
    this.center = center;
  }

  public Radius getRadius() {
    return radius;
  }

  public void setRadius(Radius radius) {
    this.radius = radius;
  }

  public PollInterval getPollInterval() {
    return pollInterval;
  }

  public void setPollInterval(PollInterval pollInterval) {
    this.pollInterval = pollInterval;
  }

  public Timeout getTimeout() {
    return timeout;
  }

  public void setTimeout(Timeout timeout) {
    this.timeout = timeout;
  }

  public Breach getBreachInfo() {
    return breachInfo;
  }

  public void setBreachInfo(Breach breachInfo) {
    this.breachInfo = breachInfo;
  }
}
