/*
 * Satisfies IDeviceCheckClient by forwarding each of its three device-check calls unchanged to a
 * DeviceManagementServiceClient. Arguments, results and DeliveryServicesException pass straight
 * through.
 */
package com.pelvaro.work.deliveryservices.devicemanagement;

import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.devicemanagement.results.DSDeviceStateCheckResult;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;

/**
 * Helper class for the device state check
 *
 */
public class DSDeviceCheckClient implements IDeviceCheckClient {
	
	/**
	 * Set once by the constructor and never reassigned; if it is null, every check throws
	 * NullPointerException.
	 */
	DeviceManagementServiceClient m_deviceManagementServiceClient = null;
	
	public DSDeviceCheckClient (DeviceManagementServiceClient deviceManagementServiceClient) {
		m_deviceManagementServiceClient = deviceManagementServiceClient;
	}

	@Override
	public DSDeviceStateCheckResult getDeviceStatusUsingDeviceToken (
			DSClientExecutionContext executionContext, String mDeviceToken)
			throws DeliveryServicesException {
		// The token is passed through as given, with no empty check here, unlike the gateway
		// client.
		return m_deviceManagementServiceClient.getDeviceStatusUsingDeviceToken(executionContext, mDeviceToken);
	}

	@Override
	public DSDeviceStateCheckResult getDeviceStatusUsingDeviceId (
			DSClientExecutionContext executionContext)
			throws DeliveryServicesException {
		return m_deviceManagementServiceClient.getDeviceStatusUsingDeviceId(executionContext);
	}

	@Override
	public DSDeviceStateCheckResult getDeviceAndAppStatusUsingDeviceId (
			DSClientExecutionContext executionContext, String appId, boolean firstTimeLaunch)
			throws DeliveryServicesException {
		// The app id and first-launch flag are forwarded unvalidated; any checking is left to the
		// service client.
		return m_deviceManagementServiceClient.getDeviceAndAppStatusUsingDeviceId(executionContext, appId, firstTimeLaunch);
	}
}
