/*
 * Params that pick the token-based status call; the device token stored here is passed to the
 * client unchanged.
 */
package com.pelvaro.work.deliveryservices.devicemanagement.asynctasks.params;

import java.net.URL;

public class DSDeviceStateCheckTaskWithTokenParams extends DSDevicStateCheckTaskParams
{
	public String deviceToken;

	public DSDeviceStateCheckTaskWithTokenParams(URL url, String deviceToken)
	{
		super(url);
		this.deviceToken = deviceToken;
	}
}
