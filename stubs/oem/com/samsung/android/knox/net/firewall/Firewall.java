/*
 * Stand-in for com.samsung.android.knox.net.firewall.Firewall (the Samsung device-management SDK, which no
 * package registry serves): the device's firewall rule table as the app fills, reads and clears it.
 */
package com.samsung.android.knox.net.firewall;

import java.util.ArrayList;
import java.util.List;

import standin.oem.SimulatedDevice;

public class Firewall {
    private static final List<FirewallRule> rules = new ArrayList<>();

    public enum AddressType { IPV4 }

    public FirewallResponse[] addRules(FirewallRule[] added) {
        SimulatedDevice.licensed();
        FirewallResponse[] out = new FirewallResponse[added.length];
        synchronized (rules) {
            for (int i = 0; i < added.length; i++) {
                rules.add(added[i]);
                out[i] = new FirewallResponse(FirewallResponse.Result.SUCCESS);
            }
        }
        return out;
    }

    public FirewallResponse[] clearRules(int types) {
        SimulatedDevice.licensed();
        synchronized (rules) {
            rules.clear();
        }
        return new FirewallResponse[]{new FirewallResponse(FirewallResponse.Result.SUCCESS)};
    }

    public FirewallResponse[] enableFirewall(boolean enable) {
        SimulatedDevice.record("Firewall", "enableFirewall", enable);
        return new FirewallResponse[]{new FirewallResponse(FirewallResponse.Result.SUCCESS)};
    }

    public FirewallRule[] getRules(int types, String status) {
        SimulatedDevice.licensed();
        synchronized (rules) {
            return rules.toArray(new FirewallRule[0]);
        }
    }

    public boolean isFirewallEnabled() {
        return SimulatedDevice.query("Firewall", "isFirewallEnabled", false);
    }
}
