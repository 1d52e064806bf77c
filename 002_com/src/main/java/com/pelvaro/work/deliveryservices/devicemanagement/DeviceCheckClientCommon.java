package com.pelvaro.work.deliveryservices.devicemanagement;

import android.text.TextUtils;

import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;

import org.apache.http.Header;

/**
 * What the store server's and the gateway's device check clients share.
 */
public class DeviceCheckClientCommon {

	/**
	 * Reads the X-Citrix-App-State header: Enable (or Enabled), Disabled or NotFound, in any case.
	 * An empty or other value is a bad state, as for the device state header.
	 */
	public static DeviceManagementConstants.AppState getAppState(Header header) throws DeliveryServicesException {
		String headerValue = header.getValue();
		if (TextUtils.isEmpty(headerValue)) {
			Logger.e("getAppState", "Received an empty app state string in app state header");
			throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorDeviceBadState);
		}
		if (DeviceManagementConstants.APP_STATE_ENABLE.equalsIgnoreCase(headerValue)
				|| DeviceManagementConstants.APP_STATE_ENABLED.equalsIgnoreCase(headerValue)) {
			return DeviceManagementConstants.AppState.Enable;
		} else if (DeviceManagementConstants.APP_STATE_DISABLED.equalsIgnoreCase(headerValue)) {
			return DeviceManagementConstants.AppState.Disabled;
		} else if (DeviceManagementConstants.APP_STATE_NOT_FOUND.equalsIgnoreCase(headerValue)) {
			return DeviceManagementConstants.AppState.NotFound;
		}
		Logger.e("getAppState", "Received invalid app state: " + headerValue);
		throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorDeviceBadState);
	}
}
