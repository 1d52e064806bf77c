/*
 * Gson model of the geofence centre, with latitude and longitude as boxed Doubles that stay null
 * when the JSON omits them.
 */
package com.pelvaro.work.EMM.AndroidWork.pojo.location;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Centre of the geofence, in degrees.
 */
public class Center {

  @SerializedName("latitude")
  @Expose
  private Double latitude;
  @SerializedName("longitude")
  @Expose
  private Double longitude;

  public Double getLatitude() {
    return latitude;
  }

  public Double getLongitude() {
    return longitude;
  }
}
