/*
 * Process-wide static switches for the auth library: persistence, a forced gateway URL and auth
 * type for X1 auth, timing tracing and HTTP client caching, plus fixed answers for key manager
 * selection. Setters write plain static fields without synchronization. The forced-gateway getters
 * consult three private test hooks before falling back to the stored values. forceX1AuthViaGateway
 * and useSSLSDK are derived from other getters rather than stored.
 */
package com.pelvaro.auth;

public class AuthSettings
{
    // --------------------------------------
    // Persistence settings
    // --------------------------------------
    public static final boolean s_persistenceEnabledDefault = false;

    public static void setPersistenceEnabled(boolean enable)
    {
        s_persistenceEnabled = enable;
    }

    public static boolean isPersistenceEnabled()
    {
        return s_persistenceEnabled;
    }

    private static boolean s_persistenceEnabled = false;

    // --------------------------------------
    // Debugging Settings
    // --------------------------------------
    /**
     * If this is set, X1 Auth is forced through the Gateway identified by this URL.
     * If this method is called with a null url, then normal X1Auth processing will occur.
     *
     * @param gatewayCanonicalUrl a canonical form URL that identifies the Gateway that forces X1 Auth
     */
    public static void setForcedX1AuthGatewayStr(String gatewayCanonicalUrl)
    {
        s_forcedX1AuthGatewayStr = gatewayCanonicalUrl;
    }
    
    public static String getForcedX1AuthGatewayStr()
    {
        // The first test hook that returns true wins; as shown, all three return false, so the
        // stored value, null by default, is returned.
        if (testClientCertAuth())
            return "https://gateway-cert.example";
        
        if (testClientCertAndDomainAuth())
            return "https://gateway-certdomain.example";
        
        if (testDomainAuth())
            return "https://gateway-domain.example";
        
        return s_forcedX1AuthGatewayStr;
    }
    
    public static boolean forceX1AuthViaGateway()
    {
        // True whenever a gateway URL is in effect, whether from the setter or a test hook;
        // passing null to setForcedX1AuthGatewayStr turns this off.
        return getForcedX1AuthGatewayStr() != null;
    }
    
    public static void setForcedX1AuthGatewayAuthType(GatewayInfo.AuthenticationType authType)
    {
        s_forcedX1AuthGatewayAuthType = authType;
    }

    public static GatewayInfo.AuthenticationType getForcedX1AuthGatewayAuthType()
    {
        // The hooks are checked in a different order from the URL getter, with domain before
        // cert-and-domain; since each hook returns false, the stored type is returned.
        if (testClientCertAuth())
            return GatewayInfo.AuthenticationType.CERT;
        
        if (testDomainAuth())
            return GatewayInfo.AuthenticationType.DOMAIN;
        
        if (testClientCertAndDomainAuth())
            return GatewayInfo.AuthenticationType.CERT_AND_DOMAIN;
        
        return s_forcedX1AuthGatewayAuthType;
    }
    
    private static String s_forcedX1AuthGatewayStr = null;
    /**
     * Package-private, so classes in com.pelvaro.auth can assign it directly, bypassing the setter.
     */
    static GatewayInfo.AuthenticationType s_forcedX1AuthGatewayAuthType = null;
    
    // Turns on tracing that indicates the time taken to perform certain operations
    public static void setTraceTimingEnabled(boolean enable)
    {
        s_traceTimingEnabled = enable;
    }

    public static boolean isTraceTimingEnabled()
    {
        return s_traceTimingEnabled;
    }

    private static boolean s_traceTimingEnabled = false;
    
    public static boolean isHttpClientCachingEnabled()
    {
        return s_httpClientCachingEnabled;
    }
    
    public static void setHttpClientCachingEnabled(boolean enabled)
    {
        s_httpClientCachingEnabled = enabled;
    }
    
    /**
     * Caching starts enabled, unlike the other stored flags, which start disabled.
     */
    private static boolean s_httpClientCachingEnabled = true;
    
    public static boolean alwaysUseMdmKeyManager()
    {
        return false;
    }
    
    public static boolean alwaysUseKeyChainKeyManager()
    {
        // All three conditions return false as shown, so this returns false and useSSLSDK returns
        // true.
        return testClientCertAuth() || testClientCertAndDomainAuth() || reuseAuthenticatedConnections();
    }
    
    public static boolean useSSLSDK()
    {
        return !alwaysUseKeyChainKeyManager();
    }
    
    public static boolean isAMTracingEnabled()
    {
        return true;
    }
    
    public static boolean reuseAuthenticatedConnections()
    {
        return false;
    }
    
    public static boolean writeThreadIdInAMTracing()
    {
        return false;
    }

    /**
     * Each test hook returns a constant false, which keeps the forced getters and
     * alwaysUseKeyChainKeyManager on their stored or default paths.
     */
    private static boolean testClientCertAuth()
    {
        return false;
    }
    
    private static boolean testClientCertAndDomainAuth()
    {
        return false;
    }
    
    private static boolean testDomainAuth()
    {
        return false;
    }
}
