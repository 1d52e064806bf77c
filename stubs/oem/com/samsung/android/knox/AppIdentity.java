/*
 * Stand-in for com.samsung.android.knox.AppIdentity (the Samsung device-management SDK), which no package
 * registry serves: a value the app hands to the SDK's policies, which keeps what is set on it.
 */
package com.samsung.android.knox;

public class AppIdentity {
    String packageName;

    public AppIdentity() {
    }

    public void setPackageName(String arg0) {
        packageName = arg0;
    }
}
