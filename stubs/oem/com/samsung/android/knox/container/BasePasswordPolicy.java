/*
 * Stand-in for com.samsung.android.knox.container.BasePasswordPolicy (the Samsung device-management SDK), which no package
 * registry serves: the calls the app makes, on a
 * simulated device (standin.oem.SimulatedDevice).
 */
package com.samsung.android.knox.container;

import android.content.ComponentName;
import standin.oem.SimulatedDevice;

public class BasePasswordPolicy {
    private static final String KEY = "BasePasswordPolicy";

    public BasePasswordPolicy() {
    }

    public int getPasswordQuality(ComponentName arg0) {
        return SimulatedDevice.query(KEY, "getPasswordQuality", 0, arg0);
    }

    public boolean isActivePasswordSufficient() {
        return SimulatedDevice.query(KEY, "isActivePasswordSufficient", false);
    }

    public boolean isResetPasswordTokenActive(ComponentName arg0) {
        return SimulatedDevice.query(KEY, "isResetPasswordTokenActive", false, arg0);
    }

    public boolean resetPasswordWithToken(ComponentName arg0, String arg1, byte[] arg2, int arg3) {
        return SimulatedDevice.record(KEY, "resetPasswordWithToken", arg0, arg1, arg2, arg3);
    }

    public boolean clearResetPasswordToken(ComponentName arg0) {
        return SimulatedDevice.record(KEY, "clearResetPasswordToken", arg0);
    }

    public void setMaximumFailedPasswordsForWipe(ComponentName arg0, int arg1) {
        SimulatedDevice.record(KEY, "setMaximumFailedPasswordsForWipe", arg0, arg1);
    }

    public void setMaximumTimeToLock(ComponentName arg0, long arg1) {
        SimulatedDevice.record(KEY, "setMaximumTimeToLock", arg0, arg1);
    }

    public void setPasswordMinimumLength(ComponentName arg0, int arg1) {
        SimulatedDevice.record(KEY, "setPasswordMinimumLength", arg0, arg1);
    }

    public void setPasswordQuality(ComponentName arg0, int arg1) {
        SimulatedDevice.record(KEY, "setPasswordQuality", arg0, arg1);
    }

    public boolean setResetPasswordToken(ComponentName arg0, byte[] arg1) {
        return SimulatedDevice.record(KEY, "setResetPasswordToken", arg0, arg1);
    }
}
