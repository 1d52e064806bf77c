/*
 * VPN contract of the agent: VPN configuration and key-manager data per profile, a status decision
 * based on whether this profile's or another profile's VPN is connected, and a service restart.
 * AuthStateVPN switches on the returned VPNStatus to choose its path.
 */
package com.pelvaro.mdx.agent.interfaces;

import android.content.Context;
import android.content.Intent;

import com.pelvaro.vpn.config.IVPNConfiguration;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public interface IMDXVPN
{
    public static enum VPNStatus
    {
        VPN_NOT_CAPABLE,
        VPN_NEEDS_NETWORK,
        VPN_INVALID_AG_CONFIG,
        VPN_NEEDS_DISCONNECT,
        VPN_ESTABLISHED,
        VPN_OK
    };

    /**
     * Holds client certificate data for the VPN; addIntentParams copies the extras of
     * m_clientCertDetails into the given VPN intent.
     */
    public static class KeyManagerData {

        public String m_certAlias;
        public PrivateKey  m_privateKey;
        public X509Certificate[] m_certChain;
        /**
         * Package-private, unlike the other fields, so code outside this package reaches it only
         * through addIntentParams.
         */
        Intent  m_clientCertDetails;

        public KeyManagerData(String alias, PrivateKey key, X509Certificate[] chain, Intent details) {
            m_certAlias = alias;
            m_privateKey = key;
            m_certChain = chain;
            m_clientCertDetails = details;
        }

        public void addIntentParams(Intent vpnIntent) {
            vpnIntent.putExtras(m_clientCertDetails);
        }

    }

    IVPNConfiguration getVPNConfig( Context ctx, int profile_id );

    KeyManagerData getKeyManagerData( Context ctx, int profile_id );

    VPNStatus getVPNStatus( MDXAgentParams params, boolean vpn_connected, boolean other_vpn_connected );

    void restartVPNService( Context context, int profile_id );
}
