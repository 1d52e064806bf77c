/*
 * Keeps the gateway session state used to route requests: whether a gateway is in use, the cookies
 * and their header string, the URL rewriter and the last gateway auth result. setAuthResult fills
 * this state, the header and URL methods read it, and clearAGAuthState empties it. While the
 * gateway flag is off, no gateway headers are added and URLs pass through unchanged. The methods
 * that touch the fields are synchronized on the instance, so a reader sees the values of one whole
 * update.
 */
package com.pelvaro.work.deliveryservices.utilities;

import android.text.TextUtils;

import com.pelvaro.auth.Route;
import com.pelvaro.work.authcontroller.AuthManagerSingleton;
import com.pelvaro.work.authcontroller.AuthManagerUtility;
import com.pelvaro.work.authmanager.accessgateway.authentication.AgAuthResult;
import com.pelvaro.work.authmanager.accessgateway.authentication.AgUtility;
import com.pelvaro.work.authmanager.accessgateway.networking.CookieKeyValuePair;
import com.pelvaro.work.authmanager.accessgateway.networking.HttpHelper;
import com.pelvaro.work.authmanager.accessgateway.urlrewriter.UrlRewriter;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.SiteManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class AGAuthenticationInfo {

    public static final String AG_PROTOCOL_CITRIXAGBASIC = "CitrixAGBasic";
    private static final String AG_HEADER = "X-Citrix-Gateway";
    private static final String AG_COOKIE_HEADER = "Cookie";
    /**
     * Initial map capacity for the two gateway headers: the cookie header and the gateway host.
     */
    private static final int HeaderCount = 2;

    private boolean m_bUsingAG;
    private String m_cookieHeader;
    private UrlRewriter m_urlRewriter;
    private CookieKeyValuePair[] m_cookies;

    private AgAuthResult m_authResult;
    /**
     * Starts true and is not reset by clearAGAuthState.
     */
    private boolean m_vpnCapable;

    public AGAuthenticationInfo() {
        m_bUsingAG = false;
        m_cookieHeader = null;
        // Until setAuthResult runs, the gateway flag is off, so this rewriter is not used for
        // translation.
        m_urlRewriter = new UrlRewriter();
        m_cookies = null;
        m_authResult = null;
        m_vpnCapable = true;
    }

    public AGAuthenticationInfo(AgAuthResult agAuthResult) {
        this();
        setAuthResult(agAuthResult);
    }

    public synchronized boolean isAuthenticated() {
        // route the active store via the gateway before checking the cached logon status
        SiteManager.setStoreRouteToFixedViaGateway();
        return AuthManagerUtility.getCachedLogonStatus(
                AuthManagerSingleton.getActiveStoreId(), Route.Connectivity.GATEWAY);
    }

    public synchronized CookieKeyValuePair[] getCookies() {
        return m_cookies;
    }

    public synchronized AgAuthResult getAuthResult() {
        return m_authResult;
    }

    /**
     * Null is rejected here; a result that lacks a rewriter or cookies makes setAuthData throw
     * IllegalArgumentException.
     */
    public synchronized void setAuthResult(AgAuthResult authResult) {
        if (authResult == null) {
            throw new IllegalArgumentException("agauthresult");
        }
        m_authResult = authResult;
        setAuthData(true, authResult.getUrlRewriter(), authResult.getCookies());
    }

    public synchronized boolean isVPNCapable() {
        // Needs both the local flag and AgUtility.vpnCapable, while supportFullVPN reports the
        // flag alone.
        return m_vpnCapable && AgUtility.vpnCapable();
    }

    public synchronized boolean supportFullVPN() {
        return m_vpnCapable;
    }

    public synchronized void setVpnCapable(boolean vpnCapable) {
        m_vpnCapable = vpnCapable;
    }

    private synchronized void setAuthData(boolean bUsingAG, UrlRewriter urlRewriter,
                                          CookieKeyValuePair[] cookies) {
        // With the gateway on, both a rewriter and cookies are required, because addAGHeaders and
        // getTranslatedUrl read them.
        if (bUsingAG && (urlRewriter == null || cookies == null)) {
            throw new IllegalArgumentException(AGAuthenticationInfo.class.getSimpleName());
        }
        m_bUsingAG = bUsingAG;
        // The cookie header string is built once here and reused by every addAGHeaders call.
        m_cookieHeader = HttpHelper.getCookieHeader(cookies);
        m_urlRewriter = urlRewriter;
        m_cookies = cookies;
    }

    public synchronized Map<String, String> getAGHeaders() {
        Map<String, String> map = new HashMap<String, String>(HeaderCount);
        addAGHeaders(map);
        return map;
    }

    public synchronized void addAGHeaders(Map<String, String> headers) {
        // Adds nothing when no gateway is in use; otherwise puts the cookie header and the
        // rewriter's gateway host, replacing any entries already under those names.
        if (m_bUsingAG) {
            Logger.d("addAGHeaders",
                    "adding " + AG_HEADER + " header");
            headers.put(AG_COOKIE_HEADER, m_cookieHeader);
            headers.put(AG_HEADER, m_urlRewriter.getGatewayHost());
        }
    }

    public String getTranslatedUrl(String url) throws MalformedURLException {
        // A string that is not a valid URL throws MalformedURLException before any translation
        // happens.
        return getTranslatedUrl(new URL(url)).toExternalForm();
    }

    public synchronized URL getTranslatedUrl(URL url) throws MalformedURLException {
        // Translation needs both the gateway flag and a rewriter; otherwise the same URL object
        // comes back.
        if (m_bUsingAG && m_urlRewriter != null) {
            return m_urlRewriter.translateUrl(url);
        }
        return url;
    }

    public Map<String, String> getHeaders(String deviceId) {
        Map<String, String> map = new HashMap<String, String>();
        addHeaders(map, deviceId);
        return map;
    }

    public synchronized void addHeaders(Map<String, String> headers, String deviceId) {
        if (m_bUsingAG) {
            // here add the AG headers
            addAGHeaders(headers);
        }
        // The device ID header is added whether or not a gateway is in use, but only for a
        // non-empty ID.
        if (!TextUtils.isEmpty(deviceId)) {
            Logger.d("addHeaders", "adding device ID to request");
            headers.put("X-Citrix-Device-ID", deviceId);
        }
    }

    public synchronized boolean isGoingViaAG() {
        // A rewriter in NoRewrite mode means requests are not routed through the gateway, even
        // while gateway auth is active.
        return m_bUsingAG
                && m_urlRewriter != null
                && (m_urlRewriter.getUrlRewriteMode() != UrlRewriter.UrlRewriteMode.NoRewrite);
    }

    public synchronized AgAuthResult clearAGAuthState() {
        // Returns the result held before clearing so the caller can still use it; afterwards
        // getAuthResult returns null, no gateway headers are added and URLs are not translated.
        AgAuthResult ret = getAuthResult();
        m_authResult = null;
        m_cookieHeader = null;
        m_bUsingAG = false;
        m_cookies = null;
        m_urlRewriter = null;
        return ret;
    }
}
