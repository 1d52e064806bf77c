/*
 * Stand-in for com.samsung.android.knox.application.ApplicationPolicy (the Samsung device-management SDK), which no package
 * registry serves: the calls the app makes, on a
 * simulated device (standin.oem.SimulatedDevice).
 */
package com.samsung.android.knox.application;

import java.util.List;
import standin.oem.SimulatedDevice;

/**
 * Each method passes its own name and arguments under the key "ApplicationPolicy" to
 * SimulatedDevice. Setters go to record and return its result. Getters go to query with a fallback
 * of null, false, zero or an empty array. The stub itself keeps no package state, so no call here
 * changes what a later getter sees.
 */
public class ApplicationPolicy {
    private static final String KEY = "ApplicationPolicy";

    public ApplicationPolicy() {
    }

    public boolean addAppPackageNameToBlackList(String arg0) {
        return SimulatedDevice.record(KEY, "addAppPackageNameToBlackList", arg0);
    }

    public boolean addAppPackageNameToWhiteList(String arg0) {
        return SimulatedDevice.record(KEY, "addAppPackageNameToWhiteList", arg0);
    }

    public boolean addHomeShortcut(String arg0, String arg1) {
        return SimulatedDevice.record(KEY, "addHomeShortcut", arg0, arg1);
    }

    public int addPackageToBatteryOptimizationWhiteList(com.samsung.android.knox.AppIdentity arg0) {
        SimulatedDevice.record(KEY, "addPackageToBatteryOptimizationWhiteList", arg0);
        return 0;
    }

    public boolean addPackagesToForceStopBlackList(List<String> arg0) {
        return SimulatedDevice.record(KEY, "addPackagesToForceStopBlackList", arg0);
    }

    public boolean addPackagesToNotificationBlackList(List<String> arg0) {
        return SimulatedDevice.record(KEY, "addPackagesToNotificationBlackList", arg0);
    }

    public boolean addPackagesToNotificationWhiteList(List<String> arg0) {
        return SimulatedDevice.record(KEY, "addPackagesToNotificationWhiteList", arg0);
    }

    public boolean clearAppPackageNameFromList() {
        return SimulatedDevice.record(KEY, "clearAppPackageNameFromList");
    }

    public boolean clearPackagesFromNotificationList() {
        return SimulatedDevice.record(KEY, "clearPackagesFromNotificationList");
    }

    public boolean deleteHomeShortcut(String arg0, String arg1) {
        return SimulatedDevice.record(KEY, "deleteHomeShortcut", arg0, arg1);
    }

    public boolean disableAndroidBrowser() {
        return SimulatedDevice.record(KEY, "disableAndroidBrowser");
    }

    public boolean disableAndroidMarket() {
        return SimulatedDevice.record(KEY, "disableAndroidMarket");
    }

    public boolean disableVoiceDialer() {
        return SimulatedDevice.record(KEY, "disableVoiceDialer");
    }

    public boolean disableYouTube() {
        return SimulatedDevice.record(KEY, "disableYouTube");
    }

    public boolean enableAndroidBrowser() {
        return SimulatedDevice.record(KEY, "enableAndroidBrowser");
    }

    public boolean enableAndroidMarket() {
        return SimulatedDevice.record(KEY, "enableAndroidMarket");
    }

    public boolean enableVoiceDialer() {
        return SimulatedDevice.record(KEY, "enableVoiceDialer");
    }

    public boolean enableYouTube() {
        return SimulatedDevice.record(KEY, "enableYouTube");
    }

    public String getApplicationName(String arg0) {
        return SimulatedDevice.query(KEY, "getApplicationName", null, arg0);
    }

    public boolean getApplicationStateEnabled(String arg0) {
        return SimulatedDevice.query(KEY, "getApplicationStateEnabled", false, arg0);
    }

    public String[] getApplicationStateList(boolean arg0) {
        return SimulatedDevice.query(KEY, "getApplicationStateList", new String[0], arg0);
    }

    public long getApplicationTotalSize(String arg0) {
        return SimulatedDevice.query(KEY, "getApplicationTotalSize", 0, arg0);
    }

    public String getApplicationVersion(String arg0) {
        return SimulatedDevice.query(KEY, "getApplicationVersion", null, arg0);
    }

    public int getApplicationVersionCode(String arg0) {
        return SimulatedDevice.query(KEY, "getApplicationVersionCode", 0, arg0);
    }

    public String[] getInstalledApplicationsIDList() {
        return SimulatedDevice.query(KEY, "getInstalledApplicationsIDList", new String[0]);
    }

    public boolean installApplication(String arg0, boolean arg1) {
        return SimulatedDevice.record(KEY, "installApplication", arg0, arg1);
    }

    public boolean removeAppPackageNameFromBlackList(String arg0) {
        return SimulatedDevice.record(KEY, "removeAppPackageNameFromBlackList", arg0);
    }

    public boolean removeAppPackageNameFromWhiteList(String arg0) {
        return SimulatedDevice.record(KEY, "removeAppPackageNameFromWhiteList", arg0);
    }

    public boolean removePackagesFromNotificationBlackList(List<String> arg0) {
        return SimulatedDevice.record(KEY, "removePackagesFromNotificationBlackList", arg0);
    }

    public boolean removePackagesFromNotificationWhiteList(List<String> arg0) {
        return SimulatedDevice.record(KEY, "removePackagesFromNotificationWhiteList", arg0);
    }

    public String[] setApplicationStateList(String[] arg0, boolean arg1) {
        SimulatedDevice.record(KEY, "setApplicationStateList", arg0, arg1);
        return new String[0];
    }

    public boolean setDisableApplication(String arg0) {
        return SimulatedDevice.record(KEY, "setDisableApplication", arg0);
    }

    public boolean setEnableApplication(String arg0) {
        return SimulatedDevice.record(KEY, "setEnableApplication", arg0);
    }

    public boolean uninstallApplication(String arg0, boolean arg1) {
        return SimulatedDevice.record(KEY, "uninstallApplication", arg0, arg1);
    }

    public long getApplicationCpuUsage(String arg0) {
        return SimulatedDevice.query(KEY, "getApplicationCpuUsage", 0L, arg0);
    }

    public boolean setApplicationUninstallationDisabled(String arg0) {
        return SimulatedDevice.record(KEY, "setApplicationUninstallationDisabled", arg0);
    }

    public boolean setApplicationUninstallationEnabled(String arg0) {
        return SimulatedDevice.record(KEY, "setApplicationUninstallationEnabled", arg0);
    }
}
