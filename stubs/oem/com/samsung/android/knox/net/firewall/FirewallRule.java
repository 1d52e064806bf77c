/*
 * Stand-in for com.samsung.android.knox.net.firewall.FirewallRule (the Samsung device-management SDK), which no package
 * registry serves: a value the app hands to the SDK's policies, which keeps what is set on it.
 */
package com.samsung.android.knox.net.firewall;

public class FirewallRule {
    final java.util.Map<String, Object> values = new java.util.HashMap<>();

    FirewallRule() {
    }

    public FirewallRule(com.samsung.android.knox.net.firewall.FirewallRule.RuleType arg0, com.samsung.android.knox.net.firewall.Firewall.AddressType arg1) {
        values.put("arg0", arg0);
        values.put("arg1", arg1);
    }

    public void setIpAddress(String arg0) {
        values.put("ipAddress", arg0);
    }

    public void setPortNumber(String arg0) {
        values.put("portNumber", arg0);
    }

    public void setTargetIpAddress(String arg0) {
        values.put("targetIpAddress", arg0);
    }

    public void setTargetPortNumber(String arg0) {
        values.put("targetPortNumber", arg0);
    }

    public enum RuleType { ALLOW,DENY,REDIRECT }
}
