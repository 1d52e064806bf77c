package com.pelvaro.work.appmanagement;

import com.pelvaro.work.deliveryservices.DeliveryServicesResult;

/**
 * The outcome of WebStoreLaunchTask: the status and the profile whose web store was asked for.
 */
public class WebStoreLaunchResult extends DeliveryServicesResult {

	public int m_profileId = -1;
}
