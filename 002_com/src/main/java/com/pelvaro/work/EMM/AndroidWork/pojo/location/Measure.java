package com.pelvaro.work.EMM.AndroidWork.pojo.location;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A value with its unit, as the location policy gives radius, poll interval and timeout.
 */
public class Measure<T extends Number> {

  @SerializedName("value")
  @Expose
  private T value;
  @SerializedName("unit")
  @Expose
  private String unit;

  public T getValue() {
    return value;
  }

  public String getUnit() {
    return unit;
  }
}
