/*
 * Stand-in for android.app.enterprise.DeviceInventory (the Samsung device-management SDK), which no package
 * registry serves: the calls the app makes, on a
 * simulated device (standin.oem.SimulatedDevice).
 */
package android.app.enterprise;

import standin.oem.SimulatedDevice;

public class DeviceInventory {
    private static final String KEY = "DeviceInventory";

    public DeviceInventory() {
    }

    public boolean isDeviceRooted() {
        return SimulatedDevice.query(KEY, "isDeviceRooted", false);
    }
}
