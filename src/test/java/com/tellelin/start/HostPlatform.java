package com.tellelin.start;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import standin.host.AndroidKeyStoreProvider;

/**
 * The host's part of a device's platform that Robolectric does not give: what Android installs at
 * boot before any app runs (the "AndroidKeyStore" security provider). Robolectric calls it as it sets
 * up each test's application state, before the Application is created.
 */
public final class HostPlatform implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        AndroidKeyStoreProvider.install();
    }
}
