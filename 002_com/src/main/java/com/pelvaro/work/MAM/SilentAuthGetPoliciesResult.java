package com.pelvaro.work.MAM;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;

/**
 * What a silent GetPolicies run answers: the app's and the device's state and the policies XML
 * ("" when none came).
 */
public class SilentAuthGetPoliciesResult {
    public MAMAppInfo.AppState appState = MAMAppInfo.AppState.Unknown;
    public MAMAppInfo.DeviceState devState = MAMAppInfo.DeviceState.UNKNOWN;
    public String policiesXML = "";
}
