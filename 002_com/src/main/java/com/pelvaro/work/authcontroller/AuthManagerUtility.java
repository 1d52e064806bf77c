/*
 * Wraps calls to the shared AuthMan from AuthManagerSingleton.get() in simpler results for
 * delivery-services and VPN code. Before its AuthMan call, each network-facing helper sets the
 * store route to fixed-via-gateway through SiteManager. The helpers handle errors differently:
 * trampoline URL generation rethrows AuthMan errors as DeliveryServicesException, while gateway
 * data and network location log the error and return null or Unknown. Gateway auth data is copied
 * into the nested GatewayAuthData, and canConnectToVpn checks that object. The logon-status
 * helpers reduce an AuthMan.LogonStatus to true only for LoggedOn.
 */
package com.pelvaro.work.authcontroller;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.AuthMan;
import com.pelvaro.auth.AuthMan.AgAuthData;
import com.pelvaro.auth.AuthManRequestParams;
import com.pelvaro.auth.Route;
import com.pelvaro.auth.Route.Connectivity;
import com.pelvaro.auth.StoreConnectivitySupport;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.work.authmanager.networklocation.NetworkLocationDiscoveryUtil.NetworkLocation;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.networkservices.impl.NetworkServicesImpl;
import com.pelvaro.work.profile.SiteManager;
import com.tellelin.monitor.Monitor;

import java.net.URL;

public class AuthManagerUtility
{
    private static final Logger m_logger = Logger.getLogger(AuthManagerUtility.class);
    
    /**
     * Returns null when AuthMan produces no URL. Only AuthManException is translated, into a
     * DeliveryServicesException carrying the HTTP-style response built from it; other exceptions
     * propagate unchanged.
     */
    public static URL generateTrampolineUrl(String storeId, String startupUrl, boolean allowFallback, DSClientExecutionContext dsExecutionContext, boolean allowUIdisplay) throws DeliveryServicesException
    {
        m_logger.d("generateTrampolineUrl - Generating trampoline URL for store ID: " + storeId + "allow UI: "  + allowUIdisplay);
        URL generatedTrampolineUrl = null;
        
        try {
            AMUrl startUpAmUrl = new AMUrl(startupUrl);
            AuthManRequestParams paramsForTrampoline = new AuthManRequestParams();
            paramsForTrampoline.setStoreId(storeId);
            paramsForTrampoline.setAllowUI(allowUIdisplay);
            // Logon is allowed only when workspace is enabled; otherwise the params keep their
            // default for that setting.
            if(WorkUtils.isWorkspaceEnabled(Monitor.getAppContext()))
            {
                paramsForTrampoline.setAllowLogon(true);
            }            
            // Passes the delivery-services execution context through to AuthMan as the caller
            // context.
            paramsForTrampoline.setCallerContext( new AuthContextParams( dsExecutionContext, null ) );

            SiteManager.setStoreRouteToFixedViaGateway();
            
            AMUrl outAmUrl = AuthManagerSingleton.get().generateTrampolineUrl(paramsForTrampoline, startUpAmUrl, allowFallback);

            generatedTrampolineUrl = ( (outAmUrl == null) ? null : outAmUrl.toURL() );
        } catch (AuthManException amException) 
        {
            m_logger.e("generateTrampolineUrl - AuthManException while getting trampoline URL. Message: "  + amException.getMessage());
            throw new DeliveryServicesException(NetworkServicesImpl.dsHttpResponseFromException(amException));
        }
        return generatedTrampolineUrl;
    }
    
    /**
     * Delegates with the fixed values forVPN true and allowUIdisplay false, whatever arguments are
     * passed.
     */
    public static GatewayAuthData getAgAuthDataForStore(String storeId, boolean forWS, boolean allowUIdisplay)
    {
        return getAgAuthDataForStore2(storeId, true, false);
    }

    /**
     * Returns null both when AuthMan returns no data and when it throws. Callers can pass the
     * result straight to canConnectToVpn, which treats null as "cannot connect".
     */
    public static GatewayAuthData getAgAuthDataForStore2(String storeId, boolean forVPN, boolean allowUIdisplay)
    {
        m_logger.d("getAgAuthDataForStore - Retrieving AuthData for  store ID: "  + storeId);
        GatewayAuthData gatewayAuthData = null;
        
        try 
        {
            SiteManager.setStoreRouteToFixedViaGateway();
            
            AgAuthData agAuthData = AuthManagerSingleton.get().getGatewayAuthDataForStore(storeId, forVPN, allowUIdisplay);
            if(agAuthData != null)
            {
                gatewayAuthData = convertAgAuthDataToGatewayAuthData(agAuthData);
            }
        } catch (AuthManException amEx)
        {
            m_logger.w("AuthManException when requesting Gateway Auth Data. Details: " + amEx.getMessage());
        }
        return gatewayAuthData;
    }
    
    /**
     * Checks run in order and stop at the first failure, each with its own warning. For example,
     * capable data with a URL but an empty cookie fails at the cookie check.
     */
    public static boolean canConnectToVpn(GatewayAuthData gatewayAuthData)
    {
        if(gatewayAuthData == null)
        {
            m_logger.w("Gateway AuthData is null. Cannot connect to VPN");
            return false;
        }
        if(!gatewayAuthData.isVpnCapable())
        {
            m_logger.w("This gateway is not VPN capable. Cannot connect to VPN");
            return false;
        }
        if(gatewayAuthData.getGatewayUrl() == null || gatewayAuthData.getGatewayUrl().isEmpty())
        {
            m_logger.w("Gateway address is null or empty. Cannot connect to VPN");
            return false;
        }
        if(gatewayAuthData.getSessionCookie() == null || gatewayAuthData.getSessionCookie().isEmpty())
        {
            m_logger.w("Session cookie is null or empty. Cannot connect to VPN");
            return false;
        }
        m_logger.d("Prerequisites for VPN connection okay");
        return true;        
    }
    
    /**
     * The getStoreConnectivitySupport() call sits outside the try, so only the route lookup's
     * AuthManException is caught. A caught exception leaves the result at Unknown.
     */
    public static NetworkLocation getNetworkLocation(String storeId)
    {
        NetworkLocation lNetworkLocation = NetworkLocation.Unknown;
        StoreConnectivitySupport storeConnectivitySupport = AuthManagerSingleton.get().getStoreConnectivitySupport();
        
        try
        {
            SiteManager.setStoreRouteToFixedViaGateway();

            Route storeRoute = storeConnectivitySupport.getRouteForStore(storeId);
            
            if(storeRoute != null)
            {
                // DIRECT maps to Inside, and any other connectivity maps to Outside.
                if(storeRoute.getConnectivity() == Connectivity.DIRECT)
                {
                    m_logger.d("Route for Store Id: " + storeId + " is DIRECT");
                    lNetworkLocation = NetworkLocation.Inside;
                }
                else
                {
                    m_logger.d("Route for Store Id: " + storeId + " is GATEWAY");
                    lNetworkLocation = NetworkLocation.Outside;
                }
            }
            else
            {
                m_logger.d("Route for Store Id: " + storeId + " is null or unknown");
                lNetworkLocation = NetworkLocation.Unknown;
            }
        }
        catch(AuthManException amEx)
        {
            m_logger.w("AuthManException when getting route for store. Exception: " + amEx.getMessage());
        }

        return lNetworkLocation;
    }
    
    /**
     * Reads AuthMan's cached status for the store; any status other than LoggedOn gives false.
     */
    public static boolean getCachedLogonStatus(String storeId)
    {
        return (AuthManagerSingleton.get().getCachedLogonStatusForStore(storeId) == AuthMan.LogonStatus.LoggedOn);
    }
    
    /**
     * Same as above, but the cached status is looked up for the given connectivity.
     */
    public static boolean getCachedLogonStatus(String storeId, Connectivity connectivity)
    {
        return (AuthManagerSingleton.get().getCachedLogonStatusForStore(storeId, connectivity) == AuthMan.LogonStatus.LoggedOn);
    }
    
    /**
     * Asks AuthMan to verify the status instead of using the cached value; only LoggedOn counts.
     */
    public static boolean verifyLogonStatusForStore(String storeId)
    {
        return (AuthManagerSingleton.get().verifyLogonStatusForStore(storeId) == AuthMan.LogonStatus.LoggedOn);
    }
    
    /**
     * Fields are copied only when present, so anything missing keeps the constructor's empty
     * string. For example, a null session cookie leaves "" and canConnectToVpn later rejects it.
     */
    private static GatewayAuthData convertAgAuthDataToGatewayAuthData(AgAuthData agAuthData)
    {
        if(agAuthData == null)
        {
            return null;
        }
        GatewayAuthData gatewayAuthData = new GatewayAuthData();
        
        gatewayAuthData.setVpnCapable(agAuthData.isVpnCapable());
        // The logon point URL is converted to its external string form.
        if(agAuthData.getGatewayInfo() != null && agAuthData.getGatewayInfo().getLogonPointUrl() != null)
            gatewayAuthData.setGatewayUrl(agAuthData.getGatewayInfo().getLogonPointUrl().toURL().toExternalForm());
        if(agAuthData.getSessionCookie() != null && !agAuthData.getSessionCookie().isEmpty())
            gatewayAuthData.setSessionCookie(agAuthData.getSessionCookie());
        if(agAuthData.getVpnConfigFileLocation() != null && !agAuthData.getVpnConfigFileLocation().isEmpty())
            gatewayAuthData.setVpnConfigFileLocation(agAuthData.getVpnConfigFileLocation());
        
        return gatewayAuthData;        
    }
    
    /**
     * The setters are package-private, so only code in this package can fill an instance after
     * construction; other callers must use the four-argument constructor.
     */
    public static class  GatewayAuthData
    {
        private String m_gatewayUrl;
        private String m_sessinCookie;
        private String m_vpnConfigFileLocation;
        private boolean m_vpnCapable;
        
        /**
         * Empty strings and false, so a default instance always fails canConnectToVpn.
         */
        public GatewayAuthData()
        {
            this.m_gatewayUrl = "";
            this.m_sessinCookie = "";
            this.m_vpnConfigFileLocation = "";
            this.m_vpnCapable = false;
        }
        
        public GatewayAuthData(String gatewayUrl, String sessinCookie, String vpnConfigLocation, boolean vpnCapable)
        {
            this.m_gatewayUrl = gatewayUrl;
            this.m_sessinCookie = sessinCookie;
            this.m_vpnConfigFileLocation = vpnConfigLocation;
            this.m_vpnCapable = vpnCapable;
        }
        
        void setGatewayUrl(String gatewayUrl)
        {
            this.m_gatewayUrl = gatewayUrl;
        }
        void setSessionCookie(String sessinCookie)
        {
            this.m_sessinCookie = sessinCookie;
        }
        void setVpnConfigFileLocation(String vpnConfigLocation)
        {
            this.m_vpnConfigFileLocation = vpnConfigLocation;
        }
        void setVpnCapable(boolean vpnCapable)
        {
            this.m_vpnCapable = vpnCapable;
        }
        
        public String getGatewayUrl() { return this.m_gatewayUrl; }
        public String getSessionCookie() { return this.m_sessinCookie; }
        public String getVpnConfigFileLocation() { return this.m_vpnConfigFileLocation; }
        public boolean isVpnCapable() { return this.m_vpnCapable; }
    }
}
