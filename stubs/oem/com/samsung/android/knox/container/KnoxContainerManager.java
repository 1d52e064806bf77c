/*
 * Stand-in for com.samsung.android.knox.container.KnoxContainerManager (the Samsung device-management SDK), which no package
 * registry serves: the calls the app makes, on a
 * simulated device (standin.oem.SimulatedDevice).
 */
package com.samsung.android.knox.container;

import java.util.List;
import standin.oem.SimulatedDevice;

public class KnoxContainerManager {
    private static final String KEY = "KnoxContainerManager";

    public KnoxContainerManager() {
    }

    private static final List<Integer> containers = new java.util.concurrent.CopyOnWriteArrayList<>();

    public static int createContainer(String type) {
        SimulatedDevice.record(KEY, "createContainer", type);
        int id = SimulatedDevice.nextId();
        containers.add(id);
        return id;
    }

    public static List<Integer> getContainers() {
        SimulatedDevice.licensed();
        return new java.util.ArrayList<>(containers);
    }

    /** 0 when removed, -1 for an unknown container */
    public static int removeContainer(int id) {
        SimulatedDevice.record(KEY, "removeContainer", id);
        return containers.remove(Integer.valueOf(id)) ? 0 : -1;
    }

    public com.samsung.android.knox.application.ApplicationPolicy getApplicationPolicy() {
        return SimulatedDevice.shared(com.samsung.android.knox.application.ApplicationPolicy.class);
    }

    public com.samsung.android.knox.container.BasePasswordPolicy getBasePasswordPolicy() {
        return SimulatedDevice.shared(com.samsung.android.knox.container.BasePasswordPolicy.class);
    }

    public com.samsung.android.knox.browser.BrowserPolicy getBrowserPolicy() {
        return SimulatedDevice.shared(com.samsung.android.knox.browser.BrowserPolicy.class);
    }

    public com.samsung.android.knox.keystore.CertificatePolicy getCertificatePolicy() {
        return SimulatedDevice.shared(com.samsung.android.knox.keystore.CertificatePolicy.class);
    }

    public com.samsung.android.knox.container.ContainerConfigurationPolicy getContainerConfigurationPolicy() {
        return SimulatedDevice.shared(com.samsung.android.knox.container.ContainerConfigurationPolicy.class);
    }

    public com.samsung.android.knox.accounts.DeviceAccountPolicy getDeviceAccountPolicy() {
        return SimulatedDevice.shared(com.samsung.android.knox.accounts.DeviceAccountPolicy.class);
    }

    public com.samsung.android.knox.accounts.ExchangeAccountPolicy getExchangeAccountPolicy() {
        return SimulatedDevice.shared(com.samsung.android.knox.accounts.ExchangeAccountPolicy.class);
    }

    public com.samsung.android.knox.net.firewall.Firewall getFirewall() {
        return SimulatedDevice.shared(com.samsung.android.knox.net.firewall.Firewall.class);
    }

    public com.samsung.android.knox.devicesecurity.PasswordPolicy getPasswordPolicy() {
        return SimulatedDevice.shared(com.samsung.android.knox.devicesecurity.PasswordPolicy.class);
    }

    public com.samsung.android.knox.container.RCPPolicy getRCPPolicy() {
        return SimulatedDevice.shared(com.samsung.android.knox.container.RCPPolicy.class);
    }

    public com.samsung.android.knox.restriction.RestrictionPolicy getRestrictionPolicy() {
        return SimulatedDevice.shared(com.samsung.android.knox.restriction.RestrictionPolicy.class);
    }

    public int getStatus() {
        return SimulatedDevice.query(KEY, "getStatus", 0);
    }

    public boolean lock() {
        return SimulatedDevice.record(KEY, "lock");
    }

    public boolean unlock() {
        return SimulatedDevice.record(KEY, "unlock");
    }
}
