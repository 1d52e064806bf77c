package com.tellelin.start;

import android.os.Build;

import com.tellelin.zebramdm.Check;
import com.tellelin.zebramdm.ZebraProfilePolicyTest;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowBuild;

import standin.host.AndroidKeyStoreProvider;

/**
 * The host's part of a device's platform that Robolectric does not give: what Android installs at
 * boot before any app runs (the "AndroidKeyStore" security provider). Robolectric calls it as it sets
 * up each test's application state, before the Application is created.
 */
public final class HostPlatform implements TestEnvironmentLifecyclePlugin {
    private static boolean zebraSystemImageLoaded;

    @Override
    public void onSetupApplicationState() {
        AndroidKeyStoreProvider.install();
        loadZebraSystemImage();
    }

    /**
     * The Zebra SDK's classes are part of a Zebra device's system image, and a class that failed to load
     * stays failed for the process: the host loads them once, as a Zebra device, before any test, and
     * leaves the app's probe with the answer of the plain device each test starts on (a test of a Zebra
     * device asks the probe again).
     */
    private static void loadZebraSystemImage() {
        if (zebraSystemImageLoaded) {
            return;
        }
        String maker = Build.MANUFACTURER;
        try {
            ShadowBuild.setManufacturer("Zebra Technologies");
            Class.forName("com.symbol.emdk.EMDKManager");
            ZebraProfilePolicyTest.probeAnswer(Check.class, true, false);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            ShadowBuild.setManufacturer(maker);
        }
        zebraSystemImageLoaded = true;
    }
}
