/*
 * The location policy's poll interval, with a Long value and its unit.
 */
package com.pelvaro.work.EMM.AndroidWork.pojo.location;

public class PollInterval extends Measure<Long> {
}
