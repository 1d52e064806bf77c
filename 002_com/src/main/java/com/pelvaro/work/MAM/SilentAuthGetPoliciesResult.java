package com.pelvaro.work.MAM;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;

/**
 * What SilentAuthHandler.getPoliciesXML gives back to the provider: the app's and the device's
 * state after the check and the app's policies XML.
 */
public class SilentAuthGetPoliciesResult {

	public MAMAppInfo.AppState appState = MAMAppInfo.AppState.Unknown;

	public MAMAppInfo.DeviceState devState = MAMAppInfo.DeviceState.UNKNOWN;

	public String policiesXML;
}
