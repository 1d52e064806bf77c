/*
 * Stand-in for com.samsung.android.knox.browser.BrowserPolicy (the Samsung device-management SDK), which no package
 * registry serves: the calls the app makes, on a
 * simulated device (standin.oem.SimulatedDevice).
 */
package com.samsung.android.knox.browser;

import standin.oem.SimulatedDevice;

/**
 * Each setter passes its name and value under "BrowserPolicy" to SimulatedDevice.record and
 * returns that result.
 */
public class BrowserPolicy {
    private static final String KEY = "BrowserPolicy";

    public BrowserPolicy() {
    }

    public boolean setAutoFillSetting(boolean arg0) {
        return SimulatedDevice.record(KEY, "setAutoFillSetting", arg0);
    }

    public boolean setCookiesSetting(boolean arg0) {
        return SimulatedDevice.record(KEY, "setCookiesSetting", arg0);
    }

    public boolean setForceFraudWarningSetting(boolean arg0) {
        return SimulatedDevice.record(KEY, "setForceFraudWarningSetting", arg0);
    }

    public boolean setHttpProxy(String arg0) {
        return SimulatedDevice.record(KEY, "setHttpProxy", arg0);
    }

    public boolean setJavaScriptSetting(boolean arg0) {
        return SimulatedDevice.record(KEY, "setJavaScriptSetting", arg0);
    }

    public boolean setPopupsSetting(boolean arg0) {
        return SimulatedDevice.record(KEY, "setPopupsSetting", arg0);
    }
}
