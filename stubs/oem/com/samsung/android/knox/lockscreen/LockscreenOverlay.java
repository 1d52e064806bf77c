/*
 * Stand-in for com.samsung.android.knox.lockscreen.LockscreenOverlay (the Samsung device-management SDK), which no package
 * registry serves: the calls the app makes, on a
 * simulated device (standin.oem.SimulatedDevice).
 */
package com.samsung.android.knox.lockscreen;

import standin.oem.SimulatedDevice;

public class LockscreenOverlay {
    private static final String KEY = "LockscreenOverlay";

    public LockscreenOverlay() {
    }

    public void removeEmergencyPhone() {
        SimulatedDevice.record(KEY, "removeEmergencyPhone");
    }

    public void resetAll() {
        SimulatedDevice.record(KEY, "resetAll");
    }

    public void resetWallpaper() {
        SimulatedDevice.record(KEY, "resetWallpaper");
    }

    public int setEmergencyPhone(String arg0) {
        SimulatedDevice.record(KEY, "setEmergencyPhone", arg0);
        return 0;
    }

    public int setWallpaper(String arg0) {
        SimulatedDevice.record(KEY, "setWallpaper", arg0);
        return 0;
    }
}
