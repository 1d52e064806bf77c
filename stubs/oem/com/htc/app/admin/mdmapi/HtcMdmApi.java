/*
 * Stand-in for com.htc.app.admin.mdmapi.HtcMdmApi (the HTC device-management SDK, v2, which no package
 * registry serves). Present on an HTC device only (standin.oem.SimulatedDevice); like the device, it
 * answers asynchronously with the DPM_ERROR_STATUS broadcast.
 */
package com.htc.app.admin.mdmapi;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;

import java.util.LinkedHashMap;
import java.util.Map;

import standin.oem.SimulatedDevice;

public class HtcMdmApi {
    static final String ACTION_STATUS = "com.htc.app.admin.dpm.action.DPM_ERROR_STATUS";
    private static final Map<String, HtcEasAccountInfo> accounts = new LinkedHashMap<>();
    private final Context context;

    public HtcMdmApi(DevicePolicyManager dpm) {
        SimulatedDevice.require("htc");
        this.context = android.app.ActivityThread.currentApplication();
    }

    public void addEasAccount(HtcEasAccountInfo info) {
        synchronized (accounts) {
            accounts.put(info.userName, info);
        }
        answer(1, null);
    }

    public void deleteEasAccount(String user) {
        synchronized (accounts) {
            accounts.remove(user);
        }
        answer(2, null);
    }

    public void getActiveSyncDeviceId() {
        answer(3, "HTC" + Integer.toHexString(context.getPackageName().hashCode()).toUpperCase());
    }

    public String getEdmVersion() {
        return "2.0";
    }

    private void answer(int code, String deviceId) {
        Intent status = new Intent(ACTION_STATUS);
        status.setPackage(context.getPackageName());
        status.putExtra("com.htc.app.admin.dpm.extra.ERROR_CODE", code);
        if (deviceId != null) {
            status.putExtra("com.htc.app.admin.dpm.extra.ACTIVE_SYNC_DEVICE_ID", deviceId);
        }
        context.sendBroadcast(status);
    }
}
