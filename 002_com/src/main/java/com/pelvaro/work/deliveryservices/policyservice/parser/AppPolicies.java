/*
 * Holds the policy values read for one app: a jailbreak-blocking flag that defaults to true,
 * Wi-Fi-only and internal-network flags that default to false, a comma-separated list of internal
 * Wi-Fi networks and the schema version text. The parser fills it through the setters and the
 * policy callback reads it through the getters.
 */
package com.pelvaro.work.deliveryservices.policyservice.parser;

import android.text.TextUtils;

public class AppPolicies
{
    /**
     * Names the policy check that failed; NONE is the value meaning no check has failed.
     */
    public enum PolicyType
    {
        NONE,
        ROOTED_DEVICE_CHECK,
        WIFI_ONLY,
        REQUIRE_INTERNAL_NETWORK,
        REQUIRE_INTERNAL_NETWORK_LIST
    }

    /**
     * Starts true, so a policy document that leaves out this element still asks for rooted devices
     * to be blocked.
     */
    private boolean m_bBlockJailBrokenDevices = true;
    private boolean m_bWifiOnly = false;
    private boolean m_bRequireInternalNetwork = false;
    private String m_InternalWifiNetworks;

    public String m_PolicySchemaVersion;

    public void setBlockJailBrokenDevices(boolean blockJailBrokenDevices)
    {
        this.m_bBlockJailBrokenDevices = blockJailBrokenDevices;
    }

    public boolean getBlockJailBrokenDevices()
    {
        return this.m_bBlockJailBrokenDevices;
    }

    public void setWifiOnly(boolean wifiOnly)
    {
        this.m_bWifiOnly = wifiOnly;
    }

    public boolean getWifiOnly()
    {
        return this.m_bWifiOnly;
    }

    public void setRequireInternalNetwork(boolean requireInternalNetwork)
    {
        this.m_bRequireInternalNetwork = requireInternalNetwork;
    }

    public boolean getRequireInternalNetwork()
    {
        return this.m_bRequireInternalNetwork;
    }

    public void setInternalWifiNetworks(String internalWifiNetworks)
    {
        this.m_InternalWifiNetworks = internalWifiNetworks;
    }

    public String[] getInternalWifiNetworks()
    {
        // Splits on commas without trimming, so "a, b" gives "a" and " b"; a null or empty value
        // gives null rather than an empty array, and callers read null as no list.
        return TextUtils.isEmpty(this.m_InternalWifiNetworks) ? null : this.m_InternalWifiNetworks.split(",");
    }
}
