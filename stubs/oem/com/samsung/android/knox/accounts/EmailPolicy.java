/*
 * Stand-in for com.samsung.android.knox.accounts.EmailPolicy (the Samsung device-management SDK), which no package
 * registry serves: the calls the app makes, on a
 * simulated device (standin.oem.SimulatedDevice).
 */
package com.samsung.android.knox.accounts;

import standin.oem.SimulatedDevice;

public class EmailPolicy {
    private static final String KEY = "EmailPolicy";

    public EmailPolicy() {
    }

    public boolean allowEmailSettingsChange(boolean arg0, long arg1) {
        return SimulatedDevice.record(KEY, "allowEmailSettingsChange", arg0, arg1);
    }

    public boolean getAllowEmailForwarding(String arg0) {
        return SimulatedDevice.query(KEY, "getAllowEmailForwarding", false, arg0);
    }

    public boolean setAllowEmailForwarding(String arg0, boolean arg1) {
        return SimulatedDevice.record(KEY, "setAllowEmailForwarding", arg0, arg1);
    }
}
