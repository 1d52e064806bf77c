/*
 * Stand-in for com.google.android.apps.work.dpcsupport.ManagedConfigurationsSupport (the Google DPC support library), which no package
 * registry serves: the calls the app makes, on a
 * simulated device (standin.oem.SimulatedDevice).
 */
package com.google.android.apps.work.dpcsupport;

import android.content.ComponentName;
import android.content.Context;
import standin.oem.SimulatedDevice;

public class ManagedConfigurationsSupport {
    private static final String KEY = "ManagedConfigurationsSupport";
    final java.util.Map<String, Object> values = new java.util.HashMap<>();

    ManagedConfigurationsSupport() {
    }

    public ManagedConfigurationsSupport(Context arg0, ComponentName arg1) {
        values.put("arg0", arg0);
        values.put("arg1", arg1);
    }

    public void disableManagedConfigurations() {
        SimulatedDevice.record(KEY, "disableManagedConfigurations");
    }

    public void enableManagedConfigurations() {
        SimulatedDevice.record(KEY, "enableManagedConfigurations");
    }
}
