package com.pelvaro.work.deliveryservices.devicemanagement.results;

import com.pelvaro.work.deliveryservices.devicemanagement.DevicePropertiesDto;

import java.io.Serializable;

/**
 * What the device registration service gave back: the device's id and the token it was
 * registered with, and the properties sent (with the name the server chose).
 */
public class DSDeviceRegistrationResult implements Serializable {
	private static final long serialVersionUID = 1L;

	public String deviceID;
	public String deviceToken;
	public DevicePropertiesDto deviceProperties;
}
