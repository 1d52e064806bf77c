/*
 * Stand-in for com.samsung.android.knox.license.EnterpriseLicenseManager (the Samsung licence service,
 * which no package registry serves). A licence-server stand-in: it refuses every key, answering as the
 * service does, by the licence-status broadcast.
 */
package com.samsung.android.knox.license;

import android.content.Context;
import android.content.Intent;

import standin.oem.SimulatedDevice;

public class EnterpriseLicenseManager {
    private final Context context;

    EnterpriseLicenseManager(Context context) {
        this.context = context;
    }

    public static EnterpriseLicenseManager getInstance(Context context) {
        // off a Samsung device the SDK is absent, which the app meets as a link error
        SimulatedDevice.systemClass("samsung", "com/samsung/android/knox/license/EnterpriseLicenseManager");
        return new EnterpriseLicenseManager(context.getApplicationContext());
    }

    public void activateLicense(String key) {
        SimulatedDevice.record("EnterpriseLicenseManager", "activateLicense", key);
        Intent refused = new Intent("com.samsung.android.knox.intent.action.LICENSE_STATUS");
        refused.setPackage(context.getPackageName());
        refused.putExtra("com.samsung.android.knox.intent.extra.LICENSE_STATUS", "fail");
        refused.putExtra("com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE", 201);
        context.sendBroadcast(refused);
    }
}
