/*
 * Declares the services the auth code needs from its host: store settings, a resource provider,
 * certificate validation and key managers, HTTP client creation, gateway and VPN state, secure
 * storage and per-server extra request headers. It has no logic of its own. AuthManFactory wraps
 * an implementation in a validator before handing it to the other parts.
 */
package com.pelvaro.auth;

import com.pelvaro.auth.exceptions.CancelledByUserException;
import com.pelvaro.auth.exceptions.SystemException;

import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;

public interface AMClientDependencies {
    StoreConfiguration getStore(String storeId) throws SystemException;

    AuthRequirementsFulfiller getAuthRequirementsFulfiller(AuthRequirementsFulfillerParams params) throws SystemException;

    ResourceProvider getResourceProvider() throws SystemException;

    String getUserAgentHeaderValue();

    ServerCertValidator getServerCertValidator(String serverUrl) throws SystemException;

    /**
     * Unlike the other getters it can also throw CancelledByUserException, so callers must handle
     * a user cancelling here.
     */
    KeyManager getKeyManager(KeyManagerRequestParams params) throws SystemException, CancelledByUserException;

    boolean refetchCertificate(String s) throws SystemException;

    HttpClient createHttpClient(X509TrustManager trustManager, KeyManager keyManager, int connectionTimeout, int socketTimeout, boolean handleCookies, boolean disableSSLV3, boolean sslHostnameVerficationRequired, String userAgent, CookieStore cookieStore) throws SystemException;

    GatewayInfo[] getVPNConnectedGateways() throws SystemException;

    boolean isGatewayNFactorSupportEnabled();

    void deleteWebViewSessionCookies();

    long getPrimaryTokenLifespan(String originString);

    SecureStorage getSecureStorage() throws SystemException;

    Map<String, String> getExtraHeadersForAuthRequests(String serverUrl);
}
