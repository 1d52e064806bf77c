/*
 * Tests one parsed AppPolicies against the device's state and records the first policy it breaks,
 * and separately records whether the schema version was incompatible. Checks run in a fixed order:
 * rooted device, Wi-Fi connection, internal network location, then the allowed Wi-Fi list; once
 * one fails, the later ones are not tested. Callers read the outcome through the getters after
 * parsing ends.
 */
package com.pelvaro.work.deliveryservices.policyservice.parser;

import android.content.Context;

import com.pelvaro.work.MAM.PolicyCheck;
import com.pelvaro.work.authmanager.networklocation.NetworkLocationDiscoveryUtil;
import com.pelvaro.work.profile.ProfileData;

import org.xml.sax.SAXException;

public class PolicyParserCallback implements IPoliciesParserCallback
{
    /**
     * Starts as NONE and is never reset; if several AppPolicies are delivered, a later failure
     * overwrites an earlier one, but a later pass leaves it as it was.
     */
    private AppPolicies.PolicyType m_policyFailed;
    private Context m_Context;
    private ProfileData m_ProfileData;
    private String[] m_allowedNetworksList;
    private boolean m_bInCompatibleVersion;

    /**
     * Ctor
     *
     * @param context
     * @param profileData
     */
    public PolicyParserCallback(Context context, ProfileData profileData)
    {
        m_policyFailed = AppPolicies.PolicyType.NONE;
        m_Context = context;
        m_ProfileData = profileData;
    }

    /**
     * Callback method after the policies are parsed
     *
     * @param policies
     */
    @Override
    public void onPoliciesParsed(AppPolicies policies) throws SAXException
    {
        if (policies.getBlockJailBrokenDevices() && PolicyCheck.isRooted(m_Context))
        {
            m_policyFailed = AppPolicies.PolicyType.ROOTED_DEVICE_CHECK;
        }
        else if (policies.getWifiOnly() && !PolicyCheck.isWifiConnected(m_Context))
        {
            m_policyFailed = AppPolicies.PolicyType.WIFI_ONLY;
        }
        else
        {
            // The network location is looked up only once the rooted and Wi-Fi checks have passed.
            NetworkLocationDiscoveryUtil.NetworkLocation networkLocation = m_ProfileData.getNetworkLocation(m_Context);

            if (policies.getRequireInternalNetwork() && networkLocation != NetworkLocationDiscoveryUtil.NetworkLocation.Inside)
            {
                m_policyFailed = AppPolicies.PolicyType.REQUIRE_INTERNAL_NETWORK;
            }
            else
            {
                String[] allowedWifiNetworks = policies.getInternalWifiNetworks();
                // The list is tested only when the location is Inside; with RequireInternalNetwork
                // false, a list of "a,b" and a location that is not Inside, the policy passes.
                if (allowedWifiNetworks != null && networkLocation == NetworkLocationDiscoveryUtil.NetworkLocation.Inside)
                {
                    if (!PolicyCheck.isOnAuthorizedInternalWifiNetwork(m_Context, allowedWifiNetworks))
                    {
                        m_policyFailed = AppPolicies.PolicyType.REQUIRE_INTERNAL_NETWORK_LIST;
                        // Kept so the caller can show which networks are allowed; it is set only
                        // together with this failure.
                        m_allowedNetworksList = allowedWifiNetworks;
                    }
                }
            }
        }
    }

    /**
     * Callback method if there is incompatible major version in schema of policies
     */
    @Override
    public void onInCompatibleSchemaVersion() throws SAXException
    {
        m_bInCompatibleVersion = true;
    }

    public boolean isPolicyCheckFailed()
    {
        return (m_policyFailed != AppPolicies.PolicyType.NONE);
    }

    public AppPolicies.PolicyType getPolicyFailed()
    {
        return m_policyFailed;
    }

    public String[] getAllowedNetworksList()
    {
        return m_allowedNetworksList;
    }

    public boolean isInCompatibleVersion()
    {
        return m_bInCompatibleVersion;
    }
}
