/*
 * Stand-in for com.samsung.android.knox.net.firewall.FirewallRule (the Samsung device-management SDK), which no package
 * registry serves: the calls the app makes, on a
 * simulated device (standin.oem.SimulatedDevice).
 */
package com.samsung.android.knox.net.firewall;

import standin.oem.SimulatedDevice;

public class FirewallRule {
    private static final String KEY = "FirewallRule";
    final java.util.Map<String, Object> values = new java.util.HashMap<>();

    FirewallRule() {
    }

    public FirewallRule(com.samsung.android.knox.net.firewall.FirewallRule.RuleType arg0, com.samsung.android.knox.net.firewall.Firewall.AddressType arg1) {
        values.put("arg0", arg0);
        values.put("arg1", arg1);
    }

    /**
     * Setters only record the call and store nothing on the rule, unlike the SDK's rule, which
     * keeps the value.
     */
    public void setIpAddress(String arg0) {
        SimulatedDevice.record(KEY, "setIpAddress", arg0);
    }

    public void setPortNumber(String arg0) {
        SimulatedDevice.record(KEY, "setPortNumber", arg0);
    }

    public void setTargetIpAddress(String arg0) {
        SimulatedDevice.record(KEY, "setTargetIpAddress", arg0);
    }

    public void setTargetPortNumber(String arg0) {
        SimulatedDevice.record(KEY, "setTargetPortNumber", arg0);
    }

    public enum RuleType { ALLOW,DENY,REDIRECT }
}
