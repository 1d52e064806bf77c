/*
 * Stand-in for com.samsung.android.knox.devicesecurity.PasswordPolicy (the Samsung device-management SDK), which no package
 * registry serves: the calls the app makes, on a
 * simulated device (standin.oem.SimulatedDevice).
 */
package com.samsung.android.knox.devicesecurity;

import android.content.ComponentName;
import java.util.List;
import standin.oem.SimulatedDevice;

public class PasswordPolicy {
    private static final String KEY = "PasswordPolicy";

    public PasswordPolicy() {
    }

    public boolean deleteAllRestrictions() {
        return SimulatedDevice.record(KEY, "deleteAllRestrictions");
    }

    /**
     * Only records the call; no password-change prompt appears, unlike the SDK.
     */
    public boolean enforcePwdChange() {
        return SimulatedDevice.record(KEY, "enforcePwdChange");
    }

    public boolean setBiometricAuthenticationEnabled(int arg0, boolean arg1) {
        return SimulatedDevice.record(KEY, "setBiometricAuthenticationEnabled", arg0, arg1);
    }

    public boolean setForbiddenStrings(List<String> arg0) {
        return SimulatedDevice.record(KEY, "setForbiddenStrings", arg0);
    }

    public boolean setMaximumCharacterOccurrences(int arg0) {
        return SimulatedDevice.record(KEY, "setMaximumCharacterOccurrences", arg0);
    }

    public boolean setMaximumCharacterSequenceLength(int arg0) {
        return SimulatedDevice.record(KEY, "setMaximumCharacterSequenceLength", arg0);
    }

    public boolean setMaximumFailedPasswordsForDeviceDisable(int arg0) {
        return SimulatedDevice.record(KEY, "setMaximumFailedPasswordsForDeviceDisable", arg0);
    }

    public boolean setMaximumNumericSequenceLength(int arg0) {
        return SimulatedDevice.record(KEY, "setMaximumNumericSequenceLength", arg0);
    }

    public void setMinPasswordComplexChars(ComponentName arg0, int arg1) {
        SimulatedDevice.record(KEY, "setMinPasswordComplexChars", arg0, arg1);
    }

    public boolean setMinimumCharacterChangeLength(int arg0) {
        return SimulatedDevice.record(KEY, "setMinimumCharacterChangeLength", arg0);
    }

    public void setPasswordExpires(ComponentName arg0, int arg1) {
        SimulatedDevice.record(KEY, "setPasswordExpires", arg0, arg1);
    }

    public void setPasswordHistory(ComponentName arg0, int arg1) {
        SimulatedDevice.record(KEY, "setPasswordHistory", arg0, arg1);
    }

    public boolean setPasswordVisibilityEnabled(boolean arg0) {
        return SimulatedDevice.record(KEY, "setPasswordVisibilityEnabled", arg0);
    }

    public boolean setRequiredPasswordPattern(String arg0) {
        return SimulatedDevice.record(KEY, "setRequiredPasswordPattern", arg0);
    }

    /**
     * Records the call and returns; unlike the SDK, whose reboot restarts the device, nothing
     * restarts here.
     */
    public void reboot(String arg0) {
        SimulatedDevice.record(KEY, "reboot", arg0);
    }
}
