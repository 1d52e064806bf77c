package com.pelvaro.work.deliveryservices.devicemanagement.results;

import com.pelvaro.work.Result;

/**
 * The outcome of DSDeviceStateCheckTask: its status and, on success, the states found.
 */
public class DSDeviceStateCheckTaskResult extends Result {
	private static final long serialVersionUID = 1L;

	public DSDeviceStateCheckResult m_deviceCheckResult;
}
