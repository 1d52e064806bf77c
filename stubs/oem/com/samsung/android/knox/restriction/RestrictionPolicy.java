/*
 * Stand-in for com.samsung.android.knox.restriction.RestrictionPolicy (the Samsung device-management SDK), which no package
 * registry serves: the calls the app makes, on a
 * simulated device (standin.oem.SimulatedDevice).
 */
package com.samsung.android.knox.restriction;

import android.os.Bundle;
import standin.oem.SimulatedDevice;

/**
 * Each allow and set call here only logs itself on the simulated device and answers true, so
 * camera, Wi-Fi, USB and the rest stay as they were; the Knox SDK applies the restriction and
 * throws SecurityException for a caller without permission.
 */
public class RestrictionPolicy {
    private static final String KEY = "RestrictionPolicy";

    public RestrictionPolicy() {
    }

    public boolean allowAndroidBeam(boolean arg0) {
        return SimulatedDevice.record(KEY, "allowAndroidBeam", arg0);
    }

    public boolean allowAudioRecord(boolean arg0) {
        return SimulatedDevice.record(KEY, "allowAudioRecord", arg0);
    }

    public boolean allowBluetooth(boolean arg0) {
        return SimulatedDevice.record(KEY, "allowBluetooth", arg0);
    }

    public boolean allowClipboardShare(boolean arg0) {
        return SimulatedDevice.record(KEY, "allowClipboardShare", arg0);
    }

    public boolean allowDeveloperMode(boolean arg0) {
        return SimulatedDevice.record(KEY, "allowDeveloperMode", arg0);
    }

    public boolean allowFactoryReset(boolean arg0) {
        return SimulatedDevice.record(KEY, "allowFactoryReset", arg0);
    }

    public boolean allowFastEncryption(boolean arg0) {
        return SimulatedDevice.record(KEY, "allowFastEncryption", arg0);
    }

    public boolean allowFirmwareRecovery(boolean arg0) {
        return SimulatedDevice.record(KEY, "allowFirmwareRecovery", arg0);
    }

    public boolean allowOTAUpgrade(boolean arg0) {
        return SimulatedDevice.record(KEY, "allowOTAUpgrade", arg0);
    }

    public boolean allowPowerOff(boolean arg0) {
        return SimulatedDevice.record(KEY, "allowPowerOff", arg0);
    }

    public boolean allowSBeam(boolean arg0) {
        return SimulatedDevice.record(KEY, "allowSBeam", arg0);
    }

    public boolean allowSVoice(boolean arg0) {
        return SimulatedDevice.record(KEY, "allowSVoice", arg0);
    }

    public boolean allowSettingsChanges(boolean arg0) {
        return SimulatedDevice.record(KEY, "allowSettingsChanges", arg0);
    }

    public boolean allowShareList(boolean arg0) {
        return SimulatedDevice.record(KEY, "allowShareList", arg0);
    }

    public boolean allowStopSystemApp(boolean arg0) {
        return SimulatedDevice.record(KEY, "allowStopSystemApp", arg0);
    }

    public boolean allowUsbHostStorage(boolean arg0) {
        return SimulatedDevice.record(KEY, "allowUsbHostStorage", arg0);
    }

    public boolean allowVideoRecord(boolean arg0) {
        return SimulatedDevice.record(KEY, "allowVideoRecord", arg0);
    }

    public boolean allowWallpaperChange(boolean arg0) {
        return SimulatedDevice.record(KEY, "allowWallpaperChange", arg0);
    }

    public boolean allowWiFi(boolean arg0) {
        return SimulatedDevice.record(KEY, "allowWiFi", arg0);
    }

    public boolean allowWifiDirect(boolean arg0) {
        return SimulatedDevice.record(KEY, "allowWifiDirect", arg0);
    }

    /**
     * Before any matching allow or set call, these queries answer the fixed default passed here
     * (true for the allowed checks, false for tethering) rather than the device's actual state, as
     * Knox reports it.
     */
    public boolean isAudioRecordAllowed() {
        return SimulatedDevice.query(KEY, "isAudioRecordAllowed", true);
    }

    public boolean isOTAUpgradeAllowed() {
        return SimulatedDevice.query(KEY, "isOTAUpgradeAllowed", true);
    }

    public boolean isBluetoothTetheringEnabled() {
        return SimulatedDevice.query(KEY, "isBluetoothTetheringEnabled", false);
    }

    public boolean isUsbTetheringEnabled() {
        return SimulatedDevice.query(KEY, "isUsbTetheringEnabled", false);
    }

    public boolean isVideoRecordAllowed() {
        return SimulatedDevice.query(KEY, "isVideoRecordAllowed", true);
    }

    public boolean isWifiDirectAllowed() {
        return SimulatedDevice.query(KEY, "isWifiDirectAllowed", true);
    }

    public boolean isWifiTetheringEnabled() {
        return SimulatedDevice.query(KEY, "isWifiTetheringEnabled", false);
    }

    public boolean setAllowNonMarketApps(boolean arg0) {
        return SimulatedDevice.record(KEY, "setAllowNonMarketApps", arg0);
    }

    public boolean setAllowedFOTAVersion(String arg0, Bundle arg1) {
        return SimulatedDevice.record(KEY, "setAllowedFOTAVersion", arg0, arg1);
    }

    public boolean setBackgroundData(boolean arg0) {
        return SimulatedDevice.record(KEY, "setBackgroundData", arg0);
    }

    public boolean setBackup(boolean arg0) {
        return SimulatedDevice.record(KEY, "setBackup", arg0);
    }

    public boolean setBluetoothTethering(boolean arg0) {
        return SimulatedDevice.record(KEY, "setBluetoothTethering", arg0);
    }

    public boolean setCameraState(boolean arg0) {
        return SimulatedDevice.record(KEY, "setCameraState", arg0);
    }

    public boolean setCellularData(boolean arg0) {
        return SimulatedDevice.record(KEY, "setCellularData", arg0);
    }

    public boolean setClipboardEnabled(boolean arg0) {
        return SimulatedDevice.record(KEY, "setClipboardEnabled", arg0);
    }

    public boolean setHomeKeyState(boolean arg0) {
        return SimulatedDevice.record(KEY, "setHomeKeyState", arg0);
    }

    public boolean setMicrophoneState(boolean arg0) {
        return SimulatedDevice.record(KEY, "setMicrophoneState", arg0);
    }

    public boolean setMockLocation(boolean arg0) {
        return SimulatedDevice.record(KEY, "setMockLocation", arg0);
    }

    public boolean setScreenCapture(boolean arg0) {
        return SimulatedDevice.record(KEY, "setScreenCapture", arg0);
    }

    public boolean setSdCardState(boolean arg0) {
        return SimulatedDevice.record(KEY, "setSdCardState", arg0);
    }

    public boolean setUsbDebuggingEnabled(boolean arg0) {
        return SimulatedDevice.record(KEY, "setUsbDebuggingEnabled", arg0);
    }

    public boolean setUsbMediaPlayerAvailability(boolean arg0) {
        return SimulatedDevice.record(KEY, "setUsbMediaPlayerAvailability", arg0);
    }

    public boolean setUsbTethering(boolean arg0) {
        return SimulatedDevice.record(KEY, "setUsbTethering", arg0);
    }

    public boolean setWifiTethering(boolean arg0) {
        return SimulatedDevice.record(KEY, "setWifiTethering", arg0);
    }
}
