/*
 * Stand-in for com.samsung.android.knox.keystore.CertificateInfo (the Samsung device-management SDK), which no package
 * registry serves: a value the app hands to the SDK's policies, which keeps what is set on it.
 */
package com.samsung.android.knox.keystore;

public class CertificateInfo {
    String alias;

    public CertificateInfo() {
    }

    public String getAlias() {
        return alias;
    }
}
