/*
 * Stand-in for com.samsung.android.knox.datetime.DateTimePolicy (the Samsung device-management SDK), which no package
 * registry serves: the calls the app makes, on a
 * simulated device (standin.oem.SimulatedDevice).
 */
package com.samsung.android.knox.datetime;

import standin.oem.SimulatedDevice;

public class DateTimePolicy {
    private static final String KEY = "DateTimePolicy";

    public DateTimePolicy() {
    }

    public boolean setDateTimeChangeEnabled(boolean arg0) {
        return SimulatedDevice.record(KEY, "setDateTimeChangeEnabled", arg0);
    }
}
