/*
 * Holds two permission name strings as constants, grouped in a nested permission class.
 */
package com.pelvaro.Receiver.android;

public final class Manifest {

    public static final class permission {
        public static final String ACCESS_DATA = "com.pelvaro.work.launcher.LauncherConfigProvider.ACCESS_DATA";
        public static final String C2D_MESSAGE = "com.tellelin.permission.C2D_MESSAGE";
    }
}
