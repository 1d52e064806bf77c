/*
 * Declares how a session's VPN capability and config file path are obtained for a server URL;
 * VpnInfo carries both results, defaulting to not capable with no path.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.exceptions.AuthManException;

public interface VpnSupport {

    class VpnInfo{

        boolean m_vpnCapable;
        String m_vpnConfigFileLocation;


        public VpnInfo() {
        }

        public VpnInfo( boolean vpnCapable, String vpnConfigFileLocation){
            m_vpnCapable = vpnCapable;
            m_vpnConfigFileLocation = vpnConfigFileLocation;
        }
    }

    VpnInfo getVpnInfo(AMUrl amUrl, String sessionId, String identifier) throws AuthManException;

}
