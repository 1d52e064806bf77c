/*
 * Stand-in for the device maker's enterprise licence manager (ELM), which only the maker's devices
 * carry. It always refuses: activateLicense answers with the maker's licence-status broadcast
 * carrying "fail", so the agent's licence check stays in force.
 */
package com.samsung.android.knox.license;

import android.content.Context;
import android.content.Intent;

public class EnterpriseLicenseManager {
    /** Error code sent with a refused key. */
    public static final int ERROR_INVALID_LICENSE = 201;

    private final Context context;

    private EnterpriseLicenseManager(Context context) {
        this.context = context;
    }

    public static EnterpriseLicenseManager getInstance(Context context) {
        return new EnterpriseLicenseManager(context.getApplicationContext());
    }

    public void activateLicense(String licenseKey) {
        Intent status = new Intent("com.samsung.android.knox.intent.action.LICENSE_STATUS");
        status.putExtra("com.samsung.android.knox.intent.extra.LICENSE_STATUS", "fail");
        status.putExtra("com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE", ERROR_INVALID_LICENSE);
        context.sendBroadcast(status);
    }
}
