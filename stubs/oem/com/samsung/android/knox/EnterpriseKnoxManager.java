/*
 * Stand-in for com.samsung.android.knox.EnterpriseKnoxManager (the Samsung device-management SDK), which no package
 * registry serves: the calls the app makes, on a
 * simulated device (standin.oem.SimulatedDevice).
 */
package com.samsung.android.knox;

import android.content.Context;
import standin.oem.SimulatedDevice;

public class EnterpriseKnoxManager {
    private static final String KEY = "EnterpriseKnoxManager";

    public EnterpriseKnoxManager() {
    }

    public static com.samsung.android.knox.EnterpriseKnoxManager getInstance(Context arg0) {
        SimulatedDevice.require("samsung");
        return new EnterpriseKnoxManager();
    }

    public com.samsung.android.knox.restriction.AdvancedRestrictionPolicy getAdvancedRestrictionPolicy() {
        return new com.samsung.android.knox.restriction.AdvancedRestrictionPolicy();
    }

    public com.samsung.android.knox.log.AuditLog getAuditLogPolicy() {
        return new com.samsung.android.knox.log.AuditLog();
    }

    public com.samsung.android.knox.keystore.CertificatePolicy getCertificatePolicy() {
        return new com.samsung.android.knox.keystore.CertificatePolicy();
    }

    public com.samsung.android.knox.net.vpn.GenericVpnPolicy getGenericVpnPolicy(String arg0, int arg1) {
        return new com.samsung.android.knox.net.vpn.GenericVpnPolicy();
    }

    public com.samsung.android.knox.container.KnoxContainerManager getKnoxContainerManager(int arg0) {
        return new com.samsung.android.knox.container.KnoxContainerManager();
    }

    public com.samsung.android.knox.keystore.TimaKeystore getTimaKeystorePolicy() {
        return new com.samsung.android.knox.keystore.TimaKeystore();
    }
}
