/*
 * Params for a device check that also sends an app ID and a first-launch flag. The constructor
 * keeps only the text after the last dot, so "a.b.mail" becomes "mail". Input with no usable last
 * segment, such as "" or ".", is kept whole.
 */
package com.pelvaro.work.deliveryservices.devicemanagement.asynctasks.params;

import java.net.URL;

public class DSDeviceStateCheckTaskWithDeviceAndAppIdParams extends DSDeviceStateCheckTaskWithDeviceIdParams
{
	public boolean bFirtTimeLaunch;
	public String appId;
	
	public DSDeviceStateCheckTaskWithDeviceAndAppIdParams(URL url, String deviceId, String appId, boolean bIsFirstTimeLaunch)
	{
		super(url, deviceId);
        String[] segs = appId.split("\\.");
		if(segs.length <= 0 || segs[segs.length - 1].isEmpty())
		{
			this.appId = appId;
		}
		else
		{
			this.appId = segs[segs.length - 1];
		}
		this.bFirtTimeLaunch = bIsFirstTimeLaunch;
	}
}
