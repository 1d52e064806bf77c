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

    /** off a Samsung device the SDK is absent, which the app meets as a link error */
    public static com.samsung.android.knox.EnterpriseDeviceManager getInstance(Context arg0) {
        SimulatedDevice.systemClass("samsung", "com/samsung/android/knox/EnterpriseDeviceManager");
        return new EnterpriseDeviceManager();
    }

    /** off a Samsung device the SDK is absent, which the app meets as a link error */
    public static int getAPILevel() {
        if (!SimulatedDevice.is("samsung")) {
            throw new NoClassDefFoundError("com/samsung/android/knox/EnterpriseDeviceManager");
        }
        // Unless a test sets a value, this stub returns 30, whereas the Knox SDK reports the API
        // level that the device's own Knox build supports.
        return SimulatedDevice.query(KEY, "getAPILevel", 30);
    }

    public com.samsung.android.knox.application.ApplicationPolicy getApplicationPolicy() {
        return SimulatedDevice.shared(com.samsung.android.knox.application.ApplicationPolicy.class);
    }

    public com.samsung.android.knox.net.apn.ApnSettingsPolicy getApnSettingsPolicy() {
        return SimulatedDevice.shared(com.samsung.android.knox.net.apn.ApnSettingsPolicy.class);
    }

    public com.samsung.android.knox.container.BasePasswordPolicy getBasePasswordPolicy() {
        return SimulatedDevice.shared(com.samsung.android.knox.container.BasePasswordPolicy.class);
    }

    public com.samsung.android.knox.bluetooth.BluetoothPolicy getBluetoothPolicy() {
        return SimulatedDevice.shared(com.samsung.android.knox.bluetooth.BluetoothPolicy.class);
    }

    public com.samsung.android.knox.lockscreen.BootBanner getBootBanner() {
        return SimulatedDevice.shared(com.samsung.android.knox.lockscreen.BootBanner.class);
    }

    public com.samsung.android.knox.browser.BrowserPolicy getBrowserPolicy() {
        return SimulatedDevice.shared(com.samsung.android.knox.browser.BrowserPolicy.class);
    }

    public com.samsung.android.knox.keystore.CertificateProvisioning getCertificateProvisioning() {
        return SimulatedDevice.shared(com.samsung.android.knox.keystore.CertificateProvisioning.class);
    }

    public com.samsung.android.knox.datetime.DateTimePolicy getDateTimePolicy() {
        return SimulatedDevice.shared(com.samsung.android.knox.datetime.DateTimePolicy.class);
    }

    public com.samsung.android.knox.accounts.DeviceAccountPolicy getDeviceAccountPolicy() {
        return SimulatedDevice.shared(com.samsung.android.knox.accounts.DeviceAccountPolicy.class);
    }

    public com.samsung.android.knox.deviceinfo.DeviceInventory getDeviceInventory() {
        return SimulatedDevice.shared(com.samsung.android.knox.deviceinfo.DeviceInventory.class);
    }

    public com.samsung.android.knox.devicesecurity.DeviceSecurityPolicy getDeviceSecurityPolicy() {
        return SimulatedDevice.shared(com.samsung.android.knox.devicesecurity.DeviceSecurityPolicy.class);
    }

    public com.samsung.android.knox.dex.DexManager getDexManager() {
        return SimulatedDevice.shared(com.samsung.android.knox.dex.DexManager.class);
    }

    public com.samsung.android.knox.accounts.EmailPolicy getEmailPolicy() {
        return SimulatedDevice.shared(com.samsung.android.knox.accounts.EmailPolicy.class);
    }

    public com.samsung.android.knox.accounts.ExchangeAccountPolicy getExchangeAccountPolicy() {
        return SimulatedDevice.shared(com.samsung.android.knox.accounts.ExchangeAccountPolicy.class);
    }

    public com.samsung.android.knox.net.firewall.Firewall getFirewall() {
        return SimulatedDevice.shared(com.samsung.android.knox.net.firewall.Firewall.class);
    }

    public com.samsung.android.knox.kiosk.KioskMode getKioskMode() {
        return SimulatedDevice.shared(com.samsung.android.knox.kiosk.KioskMode.class);
    }

    public com.samsung.android.knox.location.LocationPolicy getLocationPolicy() {
        return SimulatedDevice.shared(com.samsung.android.knox.location.LocationPolicy.class);
    }

    public com.samsung.android.knox.lockscreen.LockscreenOverlay getLockscreenOverlay() {
        return SimulatedDevice.shared(com.samsung.android.knox.lockscreen.LockscreenOverlay.class);
    }

    public com.samsung.android.knox.multiuser.MultiUserManager getMultiUserManager() {
        return SimulatedDevice.shared(com.samsung.android.knox.multiuser.MultiUserManager.class);
    }

    public com.samsung.android.knox.nfc.NfcPolicy getNfcPolicy() {
        return SimulatedDevice.shared(com.samsung.android.knox.nfc.NfcPolicy.class);
    }

    public com.samsung.android.knox.devicesecurity.PasswordPolicy getPasswordPolicy() {
        return SimulatedDevice.shared(com.samsung.android.knox.devicesecurity.PasswordPolicy.class);
    }

    public com.samsung.android.knox.restriction.PhoneRestrictionPolicy getPhoneRestrictionPolicy() {
        return SimulatedDevice.shared(com.samsung.android.knox.restriction.PhoneRestrictionPolicy.class);
    }

    public com.samsung.android.knox.restriction.RestrictionPolicy getRestrictionPolicy() {
        return SimulatedDevice.shared(com.samsung.android.knox.restriction.RestrictionPolicy.class);
    }

    public com.samsung.android.knox.restriction.RoamingPolicy getRoamingPolicy() {
        return SimulatedDevice.shared(com.samsung.android.knox.restriction.RoamingPolicy.class);
    }

    public com.samsung.android.knox.net.vpn.VpnPolicy getVpnPolicy() {
        return SimulatedDevice.shared(com.samsung.android.knox.net.vpn.VpnPolicy.class);
    }

    public com.samsung.android.knox.net.wifi.WifiPolicy getWifiPolicy() {
        return SimulatedDevice.shared(com.samsung.android.knox.net.wifi.WifiPolicy.class);
    }
}
