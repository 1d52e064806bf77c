/*
 * Stand-in for android.app.enterprise.EnterpriseDeviceManager (the Samsung device-management SDK), which no package
 * registry serves: the calls the app makes, on a
 * simulated device (standin.oem.SimulatedDevice).
 */
package android.app.enterprise;

import standin.oem.SimulatedDevice;

public class EnterpriseDeviceManager {
    private static final String KEY = "EnterpriseDeviceManager";

    public EnterpriseDeviceManager() {
    }

    public android.app.enterprise.DeviceInventory getDeviceInventory() {
        return SimulatedDevice.query(KEY, "getDeviceInventory", null);
    }

    public android.app.enterprise.FirewallPolicy getFirewallPolicy() {
        return SimulatedDevice.query(KEY, "getFirewallPolicy", null);
    }
}
