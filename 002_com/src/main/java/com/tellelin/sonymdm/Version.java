/*
 * Estimates the Sony enterprise API level by reflection on DevicePolicies. It returns -99 when the
 * class cannot be loaded. Otherwise it returns 1 to 5, depending on which marker method names are
 * declared.
 */
package com.tellelin.sonymdm;

import android.content.Context;

import java.lang.reflect.Method;

public class Version {
    public static final int ENTERPRISE_SDK_VERSION_NONE = -99;

    public static String getSdkVersion(Context aContext) {
        // This is the same level as a string, for example "-99" when the API is absent.
        return  ""+ getSdkVersionInt(aContext);
    }

    public static int getSdkVersionInt(Context aContext) {
        try {
            Class api = Class.forName("com.sonymobile.enterprise.DevicePolicies");
            Method[] methods = api.getDeclaredMethods();
            // The class exists, so the level starts at 1, and each marker name can only raise it.
            // For example, finding setBrowserDisabled and setUsbMassStorageDisabled gives 5 in
            // either order.
            int s = 1;
            for (Method m : methods) {
                String name = m.getName();
                if (s < 2 && name.equals("setLocalDesktopSyncDisabled")) {
                    s = 2;
                }
                else if (s < 3 && name.equals("setBrowserDisabled")) {
                    s = 3;
                }
                else if (s < 4 && name.equals("setDataRoamingDisabled")) {
                    s = 4;
                }
                else if (s < 5 && name.equals("setUsbMassStorageDisabled")) {
                    s = 5;
                }

            }
            return s;
        } catch (Throwable e) {
            // Catching Throwable also turns class-loading errors into the "none" value.
            return ENTERPRISE_SDK_VERSION_NONE;
        }
    }
}
