/*
 * Stand-in for com.samsung.android.knox.net.vpn.VpnPolicy (the Samsung device-management SDK), which no package
 * registry serves: the calls the app makes, on a
 * simulated device (standin.oem.SimulatedDevice).
 */
package com.samsung.android.knox.net.vpn;

import standin.oem.SimulatedDevice;

public class VpnPolicy {
    private static final String KEY = "VpnPolicy";

    public VpnPolicy() {
    }

    public boolean allowOnlySecureConnections(boolean arg0) {
        return SimulatedDevice.record(KEY, "allowOnlySecureConnections", arg0);
    }

    public boolean allowUserAddProfiles(boolean arg0) {
        return SimulatedDevice.record(KEY, "allowUserAddProfiles", arg0);
    }

    /**
     * Only records the call and creates no profile; the setters below likewise only record, while
     * the SDK's VpnPolicy creates and edits real VPN profiles.
     */
    public boolean createProfile(com.samsung.android.knox.net.vpn.VpnAdminProfile arg0) {
        return SimulatedDevice.record(KEY, "createProfile", arg0);
    }

    public void deleteProfile(String arg0) {
        SimulatedDevice.record(KEY, "deleteProfile", arg0);
    }

    public String getIPSecUserCertificate(String arg0) {
        return SimulatedDevice.query(KEY, "getIPSecUserCertificate", null, arg0);
    }

    public String getId(String arg0) {
        return SimulatedDevice.query(KEY, "getId", null, arg0);
    }

    public String getType(String arg0) {
        return SimulatedDevice.query(KEY, "getType", null, arg0);
    }

    public String[] getVpnList() {
        return SimulatedDevice.query(KEY, "getVpnList", new String[0]);
    }

    public boolean setIPSecCaCertificate(String arg0, String arg1) {
        return SimulatedDevice.record(KEY, "setIPSecCaCertificate", arg0, arg1);
    }

    public boolean setIPSecPreSharedKey(String arg0, String arg1) {
        return SimulatedDevice.record(KEY, "setIPSecPreSharedKey", arg0, arg1);
    }

    public boolean setIPSecUserCertificate(String arg0, String arg1) {
        return SimulatedDevice.record(KEY, "setIPSecUserCertificate", arg0, arg1);
    }

    public boolean setPPTPEncryptionEnabled(String arg0, boolean arg1) {
        return SimulatedDevice.record(KEY, "setPPTPEncryptionEnabled", arg0, arg1);
    }

    public boolean setServerName(String arg0, String arg1) {
        return SimulatedDevice.record(KEY, "setServerName", arg0, arg1);
    }

    public boolean setUserName(String arg0, String arg1) {
        return SimulatedDevice.record(KEY, "setUserName", arg0, arg1);
    }

    public boolean setUserPassword(String arg0, String arg1) {
        return SimulatedDevice.record(KEY, "setUserPassword", arg0, arg1);
    }
}
