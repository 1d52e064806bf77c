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

    public static int createContainer(String arg0) {
        SimulatedDevice.record(KEY, "createContainer", arg0);
        return (int) SimulatedDevice.nextId();
    }

    public static List<Integer> getContainers() {
        return SimulatedDevice.query(KEY, "getContainers", new java.util.ArrayList<>());
    }

    public static int removeContainer(int arg0) {
        SimulatedDevice.record(KEY, "removeContainer", arg0);
        return 0;
    }

    public com.samsung.android.knox.application.ApplicationPolicy getApplicationPolicy() {
        return new com.samsung.android.knox.application.ApplicationPolicy();
    }

    public com.samsung.android.knox.container.BasePasswordPolicy getBasePasswordPolicy() {
        return new com.samsung.android.knox.container.BasePasswordPolicy();
    }

    public com.samsung.android.knox.browser.BrowserPolicy getBrowserPolicy() {
        return new com.samsung.android.knox.browser.BrowserPolicy();
    }

    public com.samsung.android.knox.keystore.CertificatePolicy getCertificatePolicy() {
        return new com.samsung.android.knox.keystore.CertificatePolicy();
    }

    public com.samsung.android.knox.container.ContainerConfigurationPolicy getContainerConfigurationPolicy() {
        return new com.samsung.android.knox.container.ContainerConfigurationPolicy();
    }

    public com.samsung.android.knox.accounts.DeviceAccountPolicy getDeviceAccountPolicy() {
        return new com.samsung.android.knox.accounts.DeviceAccountPolicy();
    }

    public com.samsung.android.knox.accounts.ExchangeAccountPolicy getExchangeAccountPolicy() {
        return new com.samsung.android.knox.accounts.ExchangeAccountPolicy();
    }

    public com.samsung.android.knox.net.firewall.Firewall getFirewall() {
        return new com.samsung.android.knox.net.firewall.Firewall();
    }

    public com.samsung.android.knox.devicesecurity.PasswordPolicy getPasswordPolicy() {
        return new com.samsung.android.knox.devicesecurity.PasswordPolicy();
    }

    public com.samsung.android.knox.container.RCPPolicy getRCPPolicy() {
        return new com.samsung.android.knox.container.RCPPolicy();
    }

    public com.samsung.android.knox.restriction.RestrictionPolicy getRestrictionPolicy() {
        return new com.samsung.android.knox.restriction.RestrictionPolicy();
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
