/*
 * Gson model for the "onBreach" object of a GeoFence, holding a warn flag, an integer action, a
 * delay flag, a value with its unit string and a device lock PIN string.
 */
package com.pelvaro.work.EMM.AndroidWork.pojo.location;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Breach {

  @SerializedName("shouldWarn")
  @Expose
  private Boolean shouldWarn;
  @SerializedName("action")
  @Expose
  private Integer action;
  /**
   * Unlike the boxed shouldWarn, this primitive reads false when the key is absent, so isDelay
   * never returns null.
   */
  @SerializedName("delay")
  @Expose
  private boolean delay;
  /**
   * Boxed, so a missing value reads null. It is stored apart from unit and is not combined with it
   * here.
   */
  @SerializedName("value")
  @Expose
  private Integer value;
  @SerializedName("unit")
  @Expose
  private String unit;
  @SerializedName("deviceLockPin")
  @Expose
  private String deviceLockPin;

  /**
   * May return null when shouldWarn was absent from the JSON; unboxing it in a condition then
   * throws.
   */
  public Boolean getShouldWarn() {
    return shouldWarn;
  }

  public void setShouldWarn(Boolean shouldWarn) {
    this.shouldWarn = shouldWarn;
  }

  public Integer getAction() {
    return action;
  }

  public void setAction(Integer action) {
    this.action = action;
  }

  public boolean isDelay() {
    return delay;
  }

  public void setDelay(boolean delay) {
    this.delay = delay;
  }

  public Integer getValue() {
    return value;
  }

  public void setValue(Integer value) {
    this.value = value;
  }

  public String getUnit() {
    return unit;
  }

  public void setUnit(String unit) {
    this.unit = unit;
  }

  public String getDeviceLockPin() {
    return deviceLockPin;
  }

  public void setDeviceLockPin(String deviceLockPin) {
    this.deviceLockPin = deviceLockPin;
  }
}
