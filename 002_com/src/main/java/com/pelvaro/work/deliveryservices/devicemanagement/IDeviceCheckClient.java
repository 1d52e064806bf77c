package com.pelvaro.work.deliveryservices.devicemanagement;

import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.devicemanagement.results.DSDeviceStateCheckResult;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;

/**
 * Asks the server for the device's (and an app's) state, through the store server or the gateway.
 */
public interface IDeviceCheckClient {
	DSDeviceStateCheckResult getDeviceStatusUsingDeviceToken(DSClientExecutionContext executionContext, String deviceToken)
			throws DeliveryServicesException;

	DSDeviceStateCheckResult getDeviceStatusUsingDeviceId(DSClientExecutionContext executionContext)
			throws DeliveryServicesException;

	DSDeviceStateCheckResult getDeviceAndAppStatusUsingDeviceId(DSClientExecutionContext executionContext, String appId,
			boolean firstTimeLaunch) throws DeliveryServicesException;
}
