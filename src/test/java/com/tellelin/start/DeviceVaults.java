package com.tellelin.start;

import android.content.Context;
import android.provider.Settings;

import com.pelvaro.work.security.SecretVaultUtil;

/** The device's secret vaults for tests, as a device and the app's launch set them up. */
public final class DeviceVaults {
    private DeviceVaults() {}

    /** A device has its id; the device entropy that guards the vaults is derived from it. */
    public static void setDeviceId(Context context) {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c2e81d4b607");
    }

    /** The device's id, then the vaults as the launcher makes them before first-time use (old secrets moved in). */
    public static void setUp(Context context) {
        setDeviceId(context);
        SecretVaultUtil.checkAndPerformSecretVaultUpgrade(context);
    }
}
