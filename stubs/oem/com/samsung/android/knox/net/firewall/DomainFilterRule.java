/*
 * Stand-in for com.samsung.android.knox.net.firewall.DomainFilterRule (the Samsung device-management SDK), which no package
 * registry serves: a value the app hands to the SDK's policies, which keeps what is set on it.
 */
package com.samsung.android.knox.net.firewall;

import java.util.List;

public class DomainFilterRule {
    final java.util.Map<String, Object> values = new java.util.HashMap<>();

    DomainFilterRule() {
    }

    public DomainFilterRule(com.samsung.android.knox.AppIdentity arg0) {
        values.put("arg0", arg0);
    }

    public void setDenyDomains(List<String> arg0) {
        values.put("denyDomains", arg0);
    }
}
