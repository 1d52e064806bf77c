/*
 * The geofence radius, with a Double value and its unit.
 */
package com.pelvaro.work.EMM.AndroidWork.pojo.location;

public class Radius extends Measure<Double> {
}
