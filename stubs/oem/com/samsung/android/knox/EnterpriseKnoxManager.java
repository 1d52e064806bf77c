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
        return SimulatedDevice.shared(com.samsung.android.knox.restriction.AdvancedRestrictionPolicy.class);
    }

    public com.samsung.android.knox.log.AuditLog getAuditLogPolicy() {
        return SimulatedDevice.shared(com.samsung.android.knox.log.AuditLog.class);
    }

    public com.samsung.android.knox.keystore.CertificatePolicy getCertificatePolicy() {
        return SimulatedDevice.shared(com.samsung.android.knox.keystore.CertificatePolicy.class);
    }

    public com.samsung.android.knox.net.vpn.GenericVpnPolicy getGenericVpnPolicy(String arg0, int arg1) {
        return SimulatedDevice.shared(com.samsung.android.knox.net.vpn.GenericVpnPolicy.class);
    }

    /**
     * The container id is ignored, so every id gets one shared manager, while the Knox SDK returns
     * the manager of the given container.
     */
    public com.samsung.android.knox.container.KnoxContainerManager getKnoxContainerManager(int arg0) {
        return SimulatedDevice.shared(com.samsung.android.knox.container.KnoxContainerManager.class);
    }

    public com.samsung.android.knox.keystore.TimaKeystore getTimaKeystorePolicy() {
        return SimulatedDevice.shared(com.samsung.android.knox.keystore.TimaKeystore.class);
    }
}
