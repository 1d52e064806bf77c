/*
 * Stand-in for com.samsung.android.knox.net.firewall.FirewallResponse (the Samsung device-management SDK,
 * which no package registry serves): the outcome of one firewall call.
 */
package com.samsung.android.knox.net.firewall;

public class FirewallResponse {
    public enum Result { SUCCESS, FAILED }

    private final Result result;

    FirewallResponse(Result result) {
        this.result = result;
    }

    public Result getResult() {
        return result;
    }
}
