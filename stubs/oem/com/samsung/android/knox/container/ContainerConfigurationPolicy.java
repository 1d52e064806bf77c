/*
 * Stand-in for com.samsung.android.knox.container.ContainerConfigurationPolicy (the Samsung device-management SDK), which no package
 * registry serves: the calls the app makes, on a
 * simulated device (standin.oem.SimulatedDevice).
 */
package com.samsung.android.knox.container;

import standin.oem.SimulatedDevice;

public class ContainerConfigurationPolicy {
    private static final String KEY = "ContainerConfigurationPolicy";

    public ContainerConfigurationPolicy() {
    }

    public boolean enforceMultifactorAuthentication(boolean arg0) {
        return SimulatedDevice.record(KEY, "enforceMultifactorAuthentication", arg0);
    }

    public boolean isMultifactorAuthenticationEnforced() {
        return SimulatedDevice.query(KEY, "isMultifactorAuthenticationEnforced", false);
    }

    public boolean setEnforceAuthForContainer(boolean arg0) {
        return SimulatedDevice.record(KEY, "setEnforceAuthForContainer", arg0);
    }

    public boolean setUseSecureKeypad(boolean arg0) {
        return SimulatedDevice.record(KEY, "setUseSecureKeypad", arg0);
    }

    public boolean resetContainerPassword() {
        return SimulatedDevice.record(KEY, "resetContainerPassword");
    }
}
