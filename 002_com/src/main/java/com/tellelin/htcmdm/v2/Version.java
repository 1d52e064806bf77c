/*
 * Returns the EDM version string reported by the HTC MDM API, which is created on the device
 * policy service for each call.
 */
package com.tellelin.htcmdm.v2;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

import com.htc.app.admin.mdmapi.HtcMdmApi;

public class Version {
    public static String getSdkVersion(Context context) {
        final HtcMdmApi mdmApi = new HtcMdmApi(
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE));
        return mdmApi.getEdmVersion();
    }
}
