/*
 * Stand-in for com.samsung.android.knox.restriction.PhoneRestrictionPolicy (the Samsung device-management SDK), which no package
 * registry serves: the calls the app makes, on a
 * simulated device (standin.oem.SimulatedDevice).
 */
package com.samsung.android.knox.restriction;

import standin.oem.SimulatedDevice;

/**
 * Each setter here only logs the call on the simulated device and answers true, checking no admin
 * permission, where the Knox SDK throws SecurityException for a caller without it.
 */
public class PhoneRestrictionPolicy {
    private static final String KEY = "PhoneRestrictionPolicy";

    public PhoneRestrictionPolicy() {
    }

    public boolean allowIncomingMms(boolean arg0) {
        return SimulatedDevice.record(KEY, "allowIncomingMms", arg0);
    }

    public boolean allowIncomingSms(boolean arg0) {
        return SimulatedDevice.record(KEY, "allowIncomingSms", arg0);
    }

    public boolean allowOutgoingMms(boolean arg0) {
        return SimulatedDevice.record(KEY, "allowOutgoingMms", arg0);
    }

    public boolean allowOutgoingSms(boolean arg0) {
        return SimulatedDevice.record(KEY, "allowOutgoingSms", arg0);
    }

    public boolean getDataCallLimitEnabled() {
        return SimulatedDevice.query(KEY, "getDataCallLimitEnabled", false);
    }

    public boolean isIncomingMmsAllowed() {
        return SimulatedDevice.query(KEY, "isIncomingMmsAllowed", true);
    }

    public boolean isIncomingSmsAllowed() {
        return SimulatedDevice.query(KEY, "isIncomingSmsAllowed", true);
    }

    public boolean isOutgoingMmsAllowed() {
        return SimulatedDevice.query(KEY, "isOutgoingMmsAllowed", true);
    }

    public boolean isOutgoingSmsAllowed() {
        return SimulatedDevice.query(KEY, "isOutgoingSmsAllowed", true);
    }

    public boolean setDataCallLimitEnabled(boolean arg0) {
        return SimulatedDevice.record(KEY, "setDataCallLimitEnabled", arg0);
    }

    public boolean setEmergencyCallOnly(boolean arg0) {
        return SimulatedDevice.record(KEY, "setEmergencyCallOnly", arg0);
    }

    public boolean setLimitOfDataCalls(long arg0, long arg1, long arg2) {
        return SimulatedDevice.record(KEY, "setLimitOfDataCalls", arg0, arg1, arg2);
    }
}
