/*
 * Params that pick the device-ID status call; the device ID is stored here and the URL goes to the
 * base params.
 */
package com.pelvaro.work.deliveryservices.devicemanagement.asynctasks.params;

import java.net.URL;

public class DSDeviceStateCheckTaskWithDeviceIdParams extends DSDevicStateCheckTaskParams
{
	public String deviceId;

	public DSDeviceStateCheckTaskWithDeviceIdParams(URL url, String deviceId)
	{
		super(url);
		this.deviceId = deviceId;
	}
}
