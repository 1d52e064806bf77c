/*
 * Stand-in for com.samsung.android.knox.net.firewall.DomainFilterRule (the Samsung device-management SDK), which no package
 * registry serves: the calls the app makes, on a
 * simulated device (standin.oem.SimulatedDevice).
 */
package com.samsung.android.knox.net.firewall;

import java.util.List;
import standin.oem.SimulatedDevice;

public class DomainFilterRule {
    private static final String KEY = "DomainFilterRule";
    final java.util.Map<String, Object> values = new java.util.HashMap<>();

    DomainFilterRule() {
    }

    public DomainFilterRule(com.samsung.android.knox.AppIdentity arg0) {
        values.put("arg0", arg0);
    }

    public void setDenyDomains(List<String> arg0) {
        SimulatedDevice.record(KEY, "setDenyDomains", arg0);
    }
}
