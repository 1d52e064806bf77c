/*
 * Stand-in for com.samsung.android.knox.EnterpriseDeviceManager (the Samsung device-management SDK), which no package
 * registry serves: the calls the app makes, on a
 * simulated device (standin.oem.SimulatedDevice).
 */
package com.samsung.android.knox;

import android.content.Context;
import standin.oem.SimulatedDevice;

public class EnterpriseDeviceManager {
    private static final String KEY = "EnterpriseDeviceManager";

    public EnterpriseDeviceManager() {
    }

    public static com.samsung.android.knox.EnterpriseDeviceManager getInstance(Context arg0) {
        SimulatedDevice.require("samsung");
        return new EnterpriseDeviceManager();
    }

    /** off a Samsung device the SDK is absent, which the app meets as a link error */
    public static int getAPILevel() {
        if (!SimulatedDevice.is("samsung")) {
            throw new NoClassDefFoundError("com/samsung/android/knox/EnterpriseDeviceManager");
        }
        return SimulatedDevice.query(KEY, "getAPILevel", 30);
    }

    public com.samsung.android.knox.application.ApplicationPolicy getApplicationPolicy() {
        return new com.samsung.android.knox.application.ApplicationPolicy();
    }

    public com.samsung.android.knox.net.apn.ApnSettingsPolicy getApnSettingsPolicy() {
        return new com.samsung.android.knox.net.apn.ApnSettingsPolicy();
    }

    public com.samsung.android.knox.container.BasePasswordPolicy getBasePasswordPolicy() {
        return new com.samsung.android.knox.container.BasePasswordPolicy();
    }

    public com.samsung.android.knox.bluetooth.BluetoothPolicy getBluetoothPolicy() {
        return new com.samsung.android.knox.bluetooth.BluetoothPolicy();
    }

    public com.samsung.android.knox.lockscreen.BootBanner getBootBanner() {
        return new com.samsung.android.knox.lockscreen.BootBanner();
    }

    public com.samsung.android.knox.browser.BrowserPolicy getBrowserPolicy() {
        return new com.samsung.android.knox.browser.BrowserPolicy();
    }

    public com.samsung.android.knox.keystore.CertificateProvisioning getCertificateProvisioning() {
        return new com.samsung.android.knox.keystore.CertificateProvisioning();
    }

    public com.samsung.android.knox.datetime.DateTimePolicy getDateTimePolicy() {
        return new com.samsung.android.knox.datetime.DateTimePolicy();
    }

    public com.samsung.android.knox.accounts.DeviceAccountPolicy getDeviceAccountPolicy() {
        return new com.samsung.android.knox.accounts.DeviceAccountPolicy();
    }

    public com.samsung.android.knox.deviceinfo.DeviceInventory getDeviceInventory() {
        return new com.samsung.android.knox.deviceinfo.DeviceInventory();
    }

    public com.samsung.android.knox.devicesecurity.DeviceSecurityPolicy getDeviceSecurityPolicy() {
        return new com.samsung.android.knox.devicesecurity.DeviceSecurityPolicy();
    }

    public com.samsung.android.knox.dex.DexManager getDexManager() {
        return new com.samsung.android.knox.dex.DexManager();
    }

    public com.samsung.android.knox.accounts.EmailPolicy getEmailPolicy() {
        return new com.samsung.android.knox.accounts.EmailPolicy();
    }

    public com.samsung.android.knox.accounts.ExchangeAccountPolicy getExchangeAccountPolicy() {
        return new com.samsung.android.knox.accounts.ExchangeAccountPolicy();
    }

    public com.samsung.android.knox.net.firewall.Firewall getFirewall() {
        return new com.samsung.android.knox.net.firewall.Firewall();
    }

    public com.samsung.android.knox.kiosk.KioskMode getKioskMode() {
        return new com.samsung.android.knox.kiosk.KioskMode();
    }

    public com.samsung.android.knox.location.LocationPolicy getLocationPolicy() {
        return new com.samsung.android.knox.location.LocationPolicy();
    }

    public com.samsung.android.knox.lockscreen.LockscreenOverlay getLockscreenOverlay() {
        return new com.samsung.android.knox.lockscreen.LockscreenOverlay();
    }

    public com.samsung.android.knox.multiuser.MultiUserManager getMultiUserManager() {
        return new com.samsung.android.knox.multiuser.MultiUserManager();
    }

    public com.samsung.android.knox.nfc.NfcPolicy getNfcPolicy() {
        return new com.samsung.android.knox.nfc.NfcPolicy();
    }

    public com.samsung.android.knox.devicesecurity.PasswordPolicy getPasswordPolicy() {
        return new com.samsung.android.knox.devicesecurity.PasswordPolicy();
    }

    public com.samsung.android.knox.restriction.PhoneRestrictionPolicy getPhoneRestrictionPolicy() {
        return new com.samsung.android.knox.restriction.PhoneRestrictionPolicy();
    }

    public com.samsung.android.knox.restriction.RestrictionPolicy getRestrictionPolicy() {
        return new com.samsung.android.knox.restriction.RestrictionPolicy();
    }

    public com.samsung.android.knox.restriction.RoamingPolicy getRoamingPolicy() {
        return new com.samsung.android.knox.restriction.RoamingPolicy();
    }

    public com.samsung.android.knox.net.vpn.VpnPolicy getVpnPolicy() {
        return new com.samsung.android.knox.net.vpn.VpnPolicy();
    }

    public com.samsung.android.knox.net.wifi.WifiPolicy getWifiPolicy() {
        return new com.samsung.android.knox.net.wifi.WifiPolicy();
    }
}
