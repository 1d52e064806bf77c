package com.pelvaro.work.deliveryservices.devicemanagement.results;

import com.pelvaro.work.deliveryservices.devicemanagement.DeviceManagementConstants;

import java.io.Serializable;

/**
 * The device and app states that a device check answered; the app state stays Unknown when the
 * answer had no app state header.
 */
public class DSDeviceStateCheckResult implements Serializable {
	private static final long serialVersionUID = 1L;

	public DeviceManagementConstants.DeviceState deviceState = DeviceManagementConstants.DeviceState.Unknown;
	public DeviceManagementConstants.AppState appState = DeviceManagementConstants.AppState.Unknown;
}
