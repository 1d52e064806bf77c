/*
 * Stand-in for android.app.enterprise.EnterpriseDeviceManager (the first generation of the Samsung
 * device-management SDK, a system service of the maker's older devices, which no package registry
 * serves): the device-wide policies the app asks it for, on the simulated device
 * (standin.oem.SimulatedDevice).
 */
package android.app.enterprise;

import standin.oem.SimulatedDevice;

public class EnterpriseDeviceManager {
    static {
        SimulatedDevice.systemClass("samsung", "android/app/enterprise/EnterpriseDeviceManager");
    }

    public EnterpriseDeviceManager() {
    }

    public DeviceInventory getDeviceInventory() {
        return SimulatedDevice.shared(DeviceInventory.class);
    }

    public FirewallPolicy getFirewallPolicy() {
        return SimulatedDevice.shared(FirewallPolicy.class);
    }
}
