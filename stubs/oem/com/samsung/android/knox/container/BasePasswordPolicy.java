/*
 * Stand-in for the device maker's base password policy (Knox SDK), which only the maker's devices
 * carry. It keeps the settings it is given in memory, one set per admin component, and holds the
 * reset-password token as the platform would; a token reset succeeds only with the token set. Each call
 * is refused without an activated licence (standin.oem.SimulatedDevice), so nothing is kept.
 */
package com.samsung.android.knox.container;

import android.content.ComponentName;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import standin.oem.SimulatedDevice;

public class BasePasswordPolicy {
    private final Map<ComponentName, byte[]> tokens = new HashMap<>();
    private final Map<ComponentName, Integer> quality = new HashMap<>();
    private boolean activePasswordSufficient = true;
    private int minimumLength;
    private int maximumFailedForWipe;
    private long maximumTimeToLock;

    public boolean setResetPasswordToken(ComponentName admin, byte[] token) {
        SimulatedDevice.licensed();
        tokens.put(admin, token.clone());
        return true;
    }

    public boolean clearResetPasswordToken(ComponentName admin) {
        SimulatedDevice.licensed();
        return tokens.remove(admin) != null;
    }

    public boolean isResetPasswordTokenActive(ComponentName admin) {
        SimulatedDevice.licensed();
        return tokens.containsKey(admin);
    }

    public boolean resetPasswordWithToken(ComponentName admin, String password, byte[] token, int flags) {
        SimulatedDevice.licensed();
        byte[] set = tokens.get(admin);
        return set != null && Arrays.equals(set, token);
    }

    public void setPasswordMinimumLength(ComponentName admin, int length) {
        SimulatedDevice.licensed();
        minimumLength = length;
        activePasswordSufficient = length == 0;
    }

    public void setPasswordQuality(ComponentName admin, int q) {
        SimulatedDevice.licensed();
        quality.put(admin, q);
        activePasswordSufficient = false;
    }

    public int getPasswordQuality(ComponentName admin) {
        SimulatedDevice.licensed();
        Integer q = quality.get(admin);
        return q == null ? 0 : q;
    }

    public void setMaximumFailedPasswordsForWipe(ComponentName admin, int num) {
        SimulatedDevice.licensed();
        maximumFailedForWipe = num;
    }

    public void setMaximumTimeToLock(ComponentName admin, long timeMs) {
        SimulatedDevice.licensed();
        maximumTimeToLock = timeMs;
    }

    public boolean isActivePasswordSufficient() {
        SimulatedDevice.licensed();
        return activePasswordSufficient;
    }
}
