/*
 * Stand-in for android.app.enterprise.FirewallPolicy (the Samsung device-management SDK), which no package
 * registry serves: the calls the app makes, on a
 * simulated device (standin.oem.SimulatedDevice).
 */
package android.app.enterprise;

import java.util.List;
import standin.oem.SimulatedDevice;

public class FirewallPolicy {
    private static final String KEY = "FirewallPolicy";

    public FirewallPolicy() {
    }

    public boolean cleanIptablesAllowRules() {
        return SimulatedDevice.record(KEY, "cleanIptablesAllowRules");
    }

    public boolean cleanIptablesDenyRules() {
        return SimulatedDevice.record(KEY, "cleanIptablesDenyRules");
    }

    public boolean cleanIptablesProxyRules() {
        return SimulatedDevice.record(KEY, "cleanIptablesProxyRules");
    }

    public boolean cleanIptablesRerouteRules() {
        return SimulatedDevice.record(KEY, "cleanIptablesRerouteRules");
    }

    public List<String> getIptablesAllowRules() {
        return SimulatedDevice.query(KEY, "getIptablesAllowRules", new java.util.ArrayList<>());
    }

    public List<String> getIptablesDenyRules() {
        return SimulatedDevice.query(KEY, "getIptablesDenyRules", new java.util.ArrayList<>());
    }

    public boolean getIptablesOption() {
        return SimulatedDevice.query(KEY, "getIptablesOption", false);
    }

    public boolean getIptablesProxyOption() {
        return SimulatedDevice.query(KEY, "getIptablesProxyOption", false);
    }

    public List<String> getIptablesProxyRules() {
        return SimulatedDevice.query(KEY, "getIptablesProxyRules", new java.util.ArrayList<>());
    }

    public List<String> getIptablesRerouteRules() {
        return SimulatedDevice.query(KEY, "getIptablesRerouteRules", new java.util.ArrayList<>());
    }

    public boolean setIptablesAllowRules(List<String> arg0) {
        return SimulatedDevice.record(KEY, "setIptablesAllowRules", arg0);
    }

    public boolean setIptablesDenyRules(List<String> arg0) {
        return SimulatedDevice.record(KEY, "setIptablesDenyRules", arg0);
    }

    public boolean setIptablesOption(boolean arg0) {
        return SimulatedDevice.record(KEY, "setIptablesOption", arg0);
    }

    public boolean setIptablesProxyOption(boolean arg0) {
        return SimulatedDevice.record(KEY, "setIptablesProxyOption", arg0);
    }

    public boolean setIptablesProxyRules(String arg0, String arg1) {
        return SimulatedDevice.record(KEY, "setIptablesProxyRules", arg0, arg1);
    }

    public boolean setIptablesRerouteRules(List<String> arg0) {
        return SimulatedDevice.record(KEY, "setIptablesRerouteRules", arg0);
    }

    public boolean setURLFilterList(List<String> arg0) {
        return SimulatedDevice.record(KEY, "setURLFilterList", arg0);
    }
}
