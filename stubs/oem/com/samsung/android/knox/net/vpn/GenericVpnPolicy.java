/*
 * Stand-in for com.samsung.android.knox.net.vpn.GenericVpnPolicy (the Samsung device-management SDK), which no package
 * registry serves: the calls the app makes, on a
 * simulated device (standin.oem.SimulatedDevice). The device keeps the VPN profiles created (their
 * JSON, by the profile_attribute's profileName, or the older form's name) and the certificates set on
 * them; as the SDK does, a call answers 0 (no error) when done and an error code (-1) otherwise.
 */
package com.samsung.android.knox.net.vpn;

import java.util.List;
import standin.oem.SimulatedDevice;

public class GenericVpnPolicy {
    private static final String KEY = "GenericVpnPolicy";

    private final java.util.Map<String, String> profiles = new java.util.LinkedHashMap<>();

    public GenericVpnPolicy() {
    }

    private static String profileName(String json) {
        try {
            org.json.JSONObject profile = new org.json.JSONObject(json);
            return profile.has("KNOX_VPN_PARAMETERS") ? profile.getJSONObject("KNOX_VPN_PARAMETERS")
                    .getJSONObject("profile_attribute").getString("profileName") : profile.getString("name");
        } catch (org.json.JSONException | RuntimeException e) {
            return null;
        }
    }

    public int activateVpnProfile(String arg0, boolean arg1) {
        SimulatedDevice.record(KEY, "activateVpnProfile", arg0, arg1);
        return 0;
    }

    public int addContainerPackagesToVpn(int arg0, String[] arg1, String arg2) {
        SimulatedDevice.record(KEY, "addContainerPackagesToVpn", arg0, arg1, arg2);
        return 0;
    }

    public int addPackagesToVpn(String[] arg0, String arg1) {
        SimulatedDevice.record(KEY, "addPackagesToVpn", arg0, arg1);
        return 0;
    }

    public synchronized int createVpnProfile(String arg0) {
        SimulatedDevice.record(KEY, "createVpnProfile", arg0);
        String name = arg0 == null ? null : profileName(arg0);
        if (name == null) {
            return -1;
        }
        profiles.put(name, arg0); // a profile of the same name is updated
        return 0;
    }

    public String[] getAllContainerPackagesInVpnProfile(int arg0, String arg1) {
        return SimulatedDevice.query(KEY, "getAllContainerPackagesInVpnProfile", new String[0], arg0, arg1);
    }

    public synchronized List<String> getAllVpnProfiles() {
        SimulatedDevice.licensed();
        return new java.util.ArrayList<>(profiles.values());
    }

    public synchronized String getVpnProfile(String arg0) {
        SimulatedDevice.licensed();
        return profiles.get(arg0);
    }

    public int removeAllContainerPackagesFromVpn(int arg0, String arg1) {
        SimulatedDevice.record(KEY, "removeAllContainerPackagesFromVpn", arg0, arg1);
        return 0;
    }

    public synchronized int removeVpnProfile(String arg0) {
        SimulatedDevice.record(KEY, "removeVpnProfile", arg0);
        return profiles.remove(arg0) != null ? 0 : -1;
    }

    public synchronized boolean setCACertificate(String arg0, byte[] arg1) {
        SimulatedDevice.licensed();
        return profiles.containsKey(arg0) && SimulatedDevice.record(KEY, "setCACertificate", arg0, arg1);
    }

    public synchronized boolean setUserCertificate(String arg0, byte[] arg1, String arg2) {
        SimulatedDevice.licensed();
        return profiles.containsKey(arg0) && SimulatedDevice.record(KEY, "setUserCertificate", arg0, arg1, arg2);
    }

    public int setVpnModeOfOperation(String arg0, int arg1) {
        SimulatedDevice.record(KEY, "setVpnModeOfOperation", arg0, arg1);
        return 0;
    }
}
