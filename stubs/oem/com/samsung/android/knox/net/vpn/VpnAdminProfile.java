/*
 * Stand-in for com.samsung.android.knox.net.vpn.VpnAdminProfile (the Samsung device-management SDK), which no package
 * registry serves: the calls the app makes, on a
 * simulated device (standin.oem.SimulatedDevice).
 */
package com.samsung.android.knox.net.vpn;


public class VpnAdminProfile {
    private static final String KEY = "VpnAdminProfile";

    public VpnAdminProfile() {
    }

    public String profileName;

    public String vpnType;

    public String serverName;

    public String userName;

    public String userPassword;

    public boolean enablePPTPEncryption;

    public String ipsecPreSharedKey;

    public String ipsecUserCertificate;

    public String ipsecCaCertificate;
}
