/*
 * Stand-in for com.samsung.android.knox.log.AuditLog (the Samsung device-management SDK), which no package
 * registry serves: the calls the app makes, on a
 * simulated device (standin.oem.SimulatedDevice).
 */
package com.samsung.android.knox.log;

import standin.oem.SimulatedDevice;

public class AuditLog {
    private static final String KEY = "AuditLog";

    public AuditLog() {
    }

    public boolean disableAuditLog() {
        return SimulatedDevice.record(KEY, "disableAuditLog");
    }

    public boolean enableAuditLog() {
        return SimulatedDevice.record(KEY, "enableAuditLog");
    }

    public boolean isAuditLogEnabled() {
        return SimulatedDevice.query(KEY, "isAuditLogEnabled", false);
    }
}
