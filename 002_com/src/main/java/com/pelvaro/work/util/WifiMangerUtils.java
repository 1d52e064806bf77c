/*
 * Finds the device's Wi-Fi MAC address by choosing a lookup route from the Android version and
 * device-owner status, then returns it as a string or null. getWifiMacAddress is the entry point.
 * The Marshmallow route tries the wlan0 network interface first and falls back to the sysfs file,
 * treating a fixed set of placeholder addresses as no answer. The file and device-owner routes
 * switch Wi-Fi on for the read and then set it back to the state saved beforehand. Inside each
 * lookup, caught exceptions are logged and the method returns null or an empty string.
 */
package com.pelvaro.work.util;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.pelvaro.work.EMM.AndroidWork.AndroidWorkProvider;
import com.pelvaro.work.EMM.EMMUtil;
import com.pelvaro.work.log.Logger;
import com.tellelin.Util;

import java.io.File;
import java.io.FileInputStream;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;

public class WifiMangerUtils {

    private static final Logger logger = Logger.getLogger(WifiMangerUtils.class);
    private static final String WLAN_INTERFACE_NAME = "wlan0";
    /**
     * Read by getMACAddressByFile; this path names the same interface as WLAN_INTERFACE_NAME.
     */
    private static final String FILE_MAC_ADDRESS = "/sys/class/net/wlan0/address";

    /**
     * Whichever route runs, its value, null included, is logged at debug level and returned
     * unchanged.
     */
    public static String getWifiMacAddress(Context context) {
        String macAddress = null;
        // There are three routes. On Nougat and later, a device owner uses DevicePolicyManager and
        // any other app reads the interface or sysfs file, as does Marshmallow. Earlier versions read WifiInfo.
        if(Util.ATLEAST_NOUGAT) {
            if (EMMUtil.isDeviceOwner(context)) {
                macAddress = getWifiMacAddressAFWForAndroid7(context);
            } else {
                macAddress = getMacAddressForAndroid6(context);
            }
        } else if (Util.ATLEAST_MARSHMALLOW) {
            macAddress = getMacAddressForAndroid6(context);
        } else {
            macAddress = getWifiMacAdressBelowAndroid6(context);
        }

        logger.d("Android MAC address = " + macAddress);
        return macAddress;
    }

    /**
     * Reads the MAC address of the wlan0 network interface and falls back to the sysfs file
     * when the interface gives no usable value.
     *
     * @param context
     * @return the MAC address, or null if only placeholder addresses are found
     */
    public static String getMacAddressForAndroid6(Context context) {
        String macAddress = null;
        try {
            // An empty string here means wlan0 was not found, had no hardware address, or
            // interface listing failed with a SocketException.
            macAddress = getMACAddressByInterface();
            //TODO Need test the empy mac address on real Android 6.0+ device
            if (TextUtils.isEmpty(macAddress) ||
                    "02:00:00:00:00:00".equals(macAddress) ||
                    "00:00:00:00:00:00".equals(macAddress) ||
                    "00:90:4C:11:22:33".equals(macAddress)) {
                // The file is read only when the interface gave an empty value or one of the
                // listed placeholders. Its result is checked against the same placeholders, but a
                // null or empty result from the file is returned as is.
                macAddress = getMACAddressByFile(context);
                if ("00:00:00:00:00:00".equals(macAddress) || "00:90:4C:11:22:33".equals(macAddress) || "02:00:00:00:00:00".equals(macAddress)) {
                    macAddress = null;
                    logger.w("Android returns null for mac address");
                }
            }
        } catch (Exception e) {
            logger.e("got exception in getMacAddressForAndroid6 " + e);
        }
        return macAddress;
    }

    public static String getMACAddressByInterface() {
        String mac = "";
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            if (interfaces == null || interfaces.size() == 0) {
                return mac;
            }
            for (NetworkInterface networkInterface : interfaces) {
                // Only an interface whose display name matches wlan0, ignoring case, is used. The
                // first match that has a hardware address wins, and a match without one is skipped
                // so that a later match can still be tried.
                if (networkInterface.getDisplayName().equalsIgnoreCase(WLAN_INTERFACE_NAME)) {
                    byte[] addr = networkInterface.getHardwareAddress();
                    if (addr == null) {
                        continue;
                    }
                    StringBuilder buf = new StringBuilder();
                    for (byte b : addr) {
                        // Each byte becomes two uppercase hex digits and a colon, so the bytes 1A
                        // 2B 3C 4D 5E 6F give "1A:2B:3C:4D:5E:6F:" before the trim below.
                        buf.append(String.format("%02X:", b));
                    }
                    // A zero-length address leaves the buffer empty, and an empty string is
                    // returned.
                    if (buf.length() > 0) {
                        buf.deleteCharAt(buf.length() - 1);
                    }
                    return buf.toString().toUpperCase();
                }
            }
        } catch (SocketException e) {
            logger.w("SocketException  : " + e.getMessage());
        }
        // Reached when no wlan0 interface had a hardware address or a SocketException was caught.
        return mac;
    }

    public static String getMACAddressByFile(Context context) {
        String result = null;
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // The current Wi-Fi state is saved so that the finally block can restore it after the
            // file read, whether or not the read succeeds.
            boolean flag = wifiManager.isWifiEnabled();
            wifiManager.setWifiEnabled(true);
            try {
                File file = new File(FILE_MAC_ADDRESS);
                FileInputStream fin = new FileInputStream(file);
                int ch;
                StringBuilder temp = new StringBuilder();
                // Characters are read one byte at a time until end of file. Anything past 17
                // characters, such as a trailing line break, is cut below.
                while ((ch = fin.read()) != -1)
                    temp.append((char) ch);
                //the length of mac address should be 17
                if (temp.length() > 17) {
                    logger.d("length in the file longer than 17");

                    // 17 is six two-digit hex pairs plus five colons, so "1A:2B:3C:4D:5E:6F"
                    // followed by a line break is cut back to the address alone.
                    temp.delete(17, temp.length());
                }
                result = temp.toString();
                fin.close();
            } finally {
                wifiManager.setWifiEnabled(flag);
            }
        } catch (Exception e) {
            // Any exception thrown before the string is assigned leaves result null.
            logger.e("got exception in getMACAddressByFile ", e);
        }
        return result;
    }

    /**
     * Reads the Wi-Fi MAC address through DevicePolicyManager when the app is device owner.
     */
    public static String getWifiMacAddressAFWForAndroid7(Context context) {
        logger.d("getWifiMacAddressAFWForAndroid7");
        String macAddress = null;
        try {
            DevicePolicyManager devicePolicyManager =
                    (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName mAdminName = AndroidWorkProvider.getComponentName(context);
            // Ownership is checked again here, so a direct call from an app that is not device
            // owner returns null without touching Wi-Fi.
            if (EMMUtil.isDeviceOwner(context)) {
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                boolean flag = wifiManager.isWifiEnabled();
                wifiManager.setWifiEnabled(true);
                // The admin component from AndroidWorkProvider identifies the device owner to
                // DevicePolicyManager. Wi-Fi is on during this call and is set back to the saved
                // state after it.
                macAddress = devicePolicyManager.getWifiMacAddress(mAdminName);
                wifiManager.setWifiEnabled(flag);
            }

        } catch (Exception e) {
            logger.e("got exception in getWifiMacAddressAFWForAndroid7 ", e);
        }
        return macAddress;
    }

    /**
     * Reads the Wi-Fi MAC address from the current connection info.
     */
    public static String getWifiMacAdressBelowAndroid6(Context context) {
        Context appContext = context.getApplicationContext();
        WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String wifiMacAddress = null;
        try {
            // Null connection info or a null address gives null after a warning; otherwise the
            // address is uppercased.
            if (wifiInfo != null && wifiInfo.getMacAddress() != null) {
                wifiMacAddress = wifiInfo.getMacAddress().toUpperCase();
            } else {
                logger.w("Unable to get the Wifi Interface");
            }
        } catch (Exception e) {
            logger.e("Exception : " + e.getMessage());
        }
        return wifiMacAddress;
    }

}
