/*
 * Stand-in for android.app.enterprise.FirewallPolicy (the first generation of the Samsung
 * device-management SDK, which no package registry serves): the iptables rule lists, the proxy rule
 * and the URL filter of one scope (the device, or a Knox container), kept on the simulated device
 * (standin.oem.SimulatedDevice) and read back as set.
 */
package android.app.enterprise;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.oem.SimulatedDevice;

public class FirewallPolicy {
    static {
        SimulatedDevice.systemClass("samsung", "android/app/enterprise/FirewallPolicy");
    }

    private final String key;

    public FirewallPolicy() {
        this("device");
    }

    /** the policy of one scope: "device" or a container's id */
    public FirewallPolicy(String scope) {
        key = "enterprise.FirewallPolicy." + scope;
    }

    private boolean setRules(String kind, List<String> rules) {
        return SimulatedDevice.record(key, "set" + kind,
                rules == null ? new ArrayList<String>() : new ArrayList<>(rules));
    }

    private List<String> getRules(String kind) {
        List<String> rules = SimulatedDevice.query(key, "get" + kind, null);
        return rules == null ? new ArrayList<String>() : new ArrayList<>(rules);
    }

    public boolean setIptablesAllowRules(List<String> rules) {
        return setRules("IptablesAllowRules", rules);
    }

    public boolean setIptablesDenyRules(List<String> rules) {
        return setRules("IptablesDenyRules", rules);
    }

    public boolean setIptablesRerouteRules(List<String> rules) {
        return setRules("IptablesRerouteRules", rules);
    }

    public boolean setURLFilterList(List<String> urls) {
        return setRules("URLFilterList", urls);
    }

    /** the proxy's address and port, kept as one "address:port" rule */
    public boolean setIptablesProxyRules(String address, String port) {
        return setRules("IptablesProxyRules", Collections.singletonList(address + ":" + port));
    }

    public List<String> getIptablesAllowRules() {
        return getRules("IptablesAllowRules");
    }

    public List<String> getIptablesDenyRules() {
        return getRules("IptablesDenyRules");
    }

    public List<String> getIptablesRerouteRules() {
        return getRules("IptablesRerouteRules");
    }

    public List<String> getIptablesProxyRules() {
        return getRules("IptablesProxyRules");
    }

    public boolean cleanIptablesAllowRules() {
        return setRules("IptablesAllowRules", null);
    }

    public boolean cleanIptablesDenyRules() {
        return setRules("IptablesDenyRules", null);
    }

    public boolean cleanIptablesRerouteRules() {
        return setRules("IptablesRerouteRules", null);
    }

    public boolean cleanIptablesProxyRules() {
        return setRules("IptablesProxyRules", null);
    }

    public boolean setIptablesOption(boolean enable) {
        return SimulatedDevice.record(key, "setIptablesOption", enable);
    }

    public boolean getIptablesOption() {
        return SimulatedDevice.query(key, "getIptablesOption", false);
    }

    public boolean setIptablesProxyOption(boolean enable) {
        return SimulatedDevice.record(key, "setIptablesProxyOption", enable);
    }

    public boolean getIptablesProxyOption() {
        return SimulatedDevice.query(key, "getIptablesProxyOption", false);
    }
}
