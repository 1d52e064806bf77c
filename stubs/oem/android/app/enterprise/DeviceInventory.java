/*
 * Stand-in for android.app.enterprise.DeviceInventory (the first generation of the Samsung
 * device-management SDK, which no package registry serves): the device's root state, false unless a
 * test sets it on the simulated device (standin.oem.SimulatedDevice).
 */
package android.app.enterprise;

import standin.oem.SimulatedDevice;

public class DeviceInventory {
    static final String KEY = "enterprise.DeviceInventory";

    public boolean isDeviceRooted() {
        return SimulatedDevice.query(KEY, "isDeviceRooted", false);
    }
}
