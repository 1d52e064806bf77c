/*
 * Stand-in for com.samsung.android.knox.kiosk.KioskMode (the Samsung device-management SDK), which no package
 * registry serves: the calls the app makes, on a
 * simulated device (standin.oem.SimulatedDevice).
 */
package com.samsung.android.knox.kiosk;

import standin.oem.SimulatedDevice;

public class KioskMode {
    private static final String KEY = "KioskMode";

    public KioskMode() {
    }

    public boolean allowMultiWindowMode(boolean arg0) {
        return SimulatedDevice.record(KEY, "allowMultiWindowMode", arg0);
    }

    public boolean allowTaskManager(boolean arg0) {
        return SimulatedDevice.record(KEY, "allowTaskManager", arg0);
    }

    public void disableKioskMode() {
        SimulatedDevice.record(KEY, "disableKioskMode");
    }

    /**
     * Sends no result broadcast, unlike the SDK, which reports the outcome of enabling kiosk mode
     * by broadcast intent.
     */
    public void enableKioskMode() {
        SimulatedDevice.record(KEY, "enableKioskMode");
    }

    public void enableKioskMode(String arg0) {
        SimulatedDevice.record(KEY, "enableKioskMode", arg0);
    }

    public String getKioskHomePackage() {
        return SimulatedDevice.query(KEY, "getKioskHomePackage", null);
    }

    public boolean hideNavigationBar(boolean arg0) {
        return SimulatedDevice.record(KEY, "hideNavigationBar", arg0);
    }

    public boolean hideStatusBar(boolean arg0) {
        return SimulatedDevice.record(KEY, "hideStatusBar", arg0);
    }

    public boolean hideSystemBar(boolean arg0) {
        return SimulatedDevice.record(KEY, "hideSystemBar", arg0);
    }

    public boolean isKioskModeEnabled() {
        return SimulatedDevice.query(KEY, "isKioskModeEnabled", false);
    }
}
