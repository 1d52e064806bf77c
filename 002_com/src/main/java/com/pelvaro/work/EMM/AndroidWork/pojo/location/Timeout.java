/*
 * The location policy's timeout, with a Long value and its unit.
 */
package com.pelvaro.work.EMM.AndroidWork.pojo.location;

public class Timeout extends Measure<Long> {
}
