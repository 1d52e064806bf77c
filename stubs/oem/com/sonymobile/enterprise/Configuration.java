/*
 * Stand-in for com.sonymobile.enterprise.Configuration (the Sony enterprise SDK), which no package
 * registry serves: the calls the app makes, on a
 * simulated device (standin.oem.SimulatedDevice).
 */
package com.sonymobile.enterprise;

import android.content.ComponentName;
import android.content.Context;
import standin.oem.SimulatedDevice;

public class Configuration {
    private static final String KEY = "Configuration";
    final java.util.Map<String, Object> values = new java.util.HashMap<>();

    Configuration() {
    }

    public Configuration(Context arg0) {
        SimulatedDevice.require("sony");
        values.put("arg0", arg0);
    }

    /**
     * Only logs the call and answers 0; no account is set up on the simulated device, whereas the
     * Sony SDK sets one up on a real one.
     */
    public int addEasAccount(ComponentName arg0, String arg1, String arg2, String arg3, String arg4, String arg5, String arg6, int arg7, String arg8, boolean arg9, String arg10, boolean arg11, boolean arg12, boolean arg13) {
        SimulatedDevice.record(KEY, "addEasAccount", arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, arg10, arg11, arg12, arg13);
        return 0;
    }

    public int addEasAccount(ComponentName arg0, String arg1, String arg2, String arg3, String arg4, String arg5, String arg6, int arg7, String arg8, boolean arg9, String arg10, String arg11, boolean arg12, boolean arg13, boolean arg14) {
        SimulatedDevice.record(KEY, "addEasAccount", arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, arg10, arg11, arg12, arg13, arg14);
        return 0;
    }

    public int installCertFromPkcs12(ComponentName arg0, byte[] arg1, String arg2, String arg3, int arg4) {
        SimulatedDevice.record(KEY, "installCertFromPkcs12", arg0, arg1, arg2, arg3, arg4);
        return 0;
    }

    public int removeEmailAccount(ComponentName arg0, String arg1) {
        SimulatedDevice.record(KEY, "removeEmailAccount", arg0, arg1);
        return 0;
    }
}
