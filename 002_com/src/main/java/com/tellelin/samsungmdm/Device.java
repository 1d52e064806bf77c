/*
 * Thin wrappers around Samsung device APIs for the serial number, reboot, power off, external
 * storage and carrier and model information. getSerial, getCarrierCode and getModelNumber check
 * device-admin state and return null when it is not active. The carrier code additionally needs an
 * SDK version of at least 20, and the model needs a Knox API level of at least 14.
 */
package com.tellelin.samsungmdm;

import android.content.Context;
import android.os.Build;

import com.pelvaro.work.log.Logger;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.custom.CustomDeviceManager;
import com.samsung.android.knox.deviceinfo.DeviceInventory;
import com.tellelin.configuration.AdminUtil;

/**
 * Various Samsung Device APIs.
 */
public class Device {
    static Logger logger = Logger.getLogger("samsungmdm.Device");

    /**
     * Get device serial number.
     */
    public static String getSerial(Context context) {

        // If admin is not active, then return nothing
        boolean adminActive = AdminUtil.isAdminActive(context, logger);
        // Callers must handle null here; the inventory is only queried once admin is active.
        if (!adminActive) {
            logger.d("Returning null from getSerial() as device is not admin yet.");
            return null;
        }

        EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
        DeviceInventory di = edm.getDeviceInventory();
        return di.getSerialNumber();
    }

    /**
     * Reboot device.
     */
    public static void reboot(Context context) {
        EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
        // Reached through the password policy object, with no admin check or exception handling,
        // unlike the getters in this class.
        edm.getPasswordPolicy().reboot(null);
    }

    /**
     * Power off the device.
     */
    public static void powerOff(Context context) {
        // Only SecurityException is caught. It is logged as a warning and the method returns
        // normally, so callers get no signal that power off did not happen.
        try {
            CustomDeviceManager customManager = CustomDeviceManager.getInstance();
            customManager.getSystemManager().powerOff();
        } catch (SecurityException ex) {
            logger.w("SecurityException:" + ex);
        }
    }

    /**
     * Check if the device has SD card.
     */
    public static boolean hasExternalSdCard(Context context) {
        EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
        // True only for a total external capacity strictly greater than 0.
        return edm.getDeviceInventory().getTotalCapacityExternal() > 0;
    }

    /** 
     * Get Carrier Code.
     */
    public static String getCarrierCode(Context context) {
        EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
        String code = null;
        // The version check comes before the admin check, so below 20 null is returned without
        // consulting admin state or the inventory.
        if (Version.getSdkVersionInt(context) < 20) {
            return code;
        }

        // If admin is not active, then return nothing
        boolean adminActive = AdminUtil.isAdminActive(context, logger);
        if (!adminActive) {
            logger.d("Returning null from getCarrierCode() as device is not admin yet.");
            return code;
        }

        DeviceInventory deviceInventory = edm.getDeviceInventory();
        // A null inventory leaves code null instead of throwing.
        if (deviceInventory != null) {
            code = deviceInventory.getSalesCode();
        }
        return code;
    }

    /**
     * Get Model Number.
     */
    public static String getModelNumber(Context context) {
        // Needs Knox level 14 and admin, yet the returned value comes from Build.MODEL, not from
        // any Knox call.
        if (Version.getKnoxAPILevel(context) < 14) {
            return null;
        }

        // If admin is not active, then return nothing
        boolean adminActive = AdminUtil.isAdminActive(context, logger);
        if (!adminActive) {
            logger.d("Returning null from getModelNumber() as device is not admin yet.");
            return null;
        }

        return Build.MODEL;
    }
}
