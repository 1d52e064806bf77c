package com.pelvaro.work.deliveryservices.devicemanagement.asynctasks.params;

import java.net.URL;

/**
 * The address of the device check; the subclasses choose which check runs.
 */
public class DSDevicStateCheckTaskParams
{
	public URL url;

	public DSDevicStateCheckTaskParams(URL url)
	{
		this.url = url;
	}
}
