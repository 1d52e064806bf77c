/*
 * Stand-in for com.samsung.android.knox.license.KnoxEnterpriseLicenseManager (the Samsung Knox licence
 * service, which no package registry serves). A licence-server stand-in: it refuses every key, answering
 * by the Knox licence-status broadcast.
 */
package com.samsung.android.knox.license;

import android.content.Context;
import android.content.Intent;

import standin.oem.SimulatedDevice;

public class KnoxEnterpriseLicenseManager {
    private final Context context;

    KnoxEnterpriseLicenseManager(Context context) {
        this.context = context;
    }

    public static KnoxEnterpriseLicenseManager getInstance(Context context) {
        // off a Samsung device the SDK is absent, which the app meets as a link error
        SimulatedDevice.systemClass("samsung", "com/samsung/android/knox/license/KnoxEnterpriseLicenseManager");
        return new KnoxEnterpriseLicenseManager(context.getApplicationContext());
    }

    public void activateLicense(String key) {
        SimulatedDevice.record("KnoxEnterpriseLicenseManager", "activateLicense", key);
        Intent refused = new Intent("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS");
        refused.setPackage(context.getPackageName());
        refused.putExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS", "fail");
        refused.putExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", 201);
        context.sendBroadcast(refused);
    }

    public void deActivateLicense(String key) {
        SimulatedDevice.record("KnoxEnterpriseLicenseManager", "deActivateLicense", key);
    }
}
