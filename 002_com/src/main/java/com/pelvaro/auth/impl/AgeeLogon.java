/*
 * Runs a logon conversation with a gateway over one shared HttpTransaction. It covers pre-logon
 * probing, certificate-only and anonymous logons, post-logon client selection with optional
 * session transfer, and logout. Each request resets the transaction but keeps its cookie jar, so
 * cookies from one response go out with later requests. Each method then reads the status, headers
 * or body that the last request left in m_http. doLegacyPostLogon must run while the logon's 302
 * response is still held, and it hands off to finalizeSession, which reports proxy modes through
 * SessionModeUpdater and sets m_fullVpn for the VPN step. extractAuthenticationResult turns a
 * response's session or error cookie into an AuthenticationResult.
 */
package com.pelvaro.auth.impl;

import android.text.TextUtils;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.AuthRequirementsFulfiller;
import com.pelvaro.auth.ResourceProvider;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.FormatException;
import com.pelvaro.auth.exceptions.PrimaryAuthException;
import com.pelvaro.auth.exceptions.SSLFailureException;

import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * Instance state beyond the constructor arguments (m_fullVpn, m_setClientResponseBody) is
 * overwritten by each finalizeSession or determineSessionType call, so values from one logon do
 * not survive the next.
 */
public class AgeeLogon 
{
    /**
     * Client types that appear as the query of the /cgi/setclient redirect; determineSessionType
     * matches them after lowercasing with Locale.US.
     */
    public static final String ClientTypeAndr = "andr";
    public static final String ClientTypeCvpn = "cvpn";
    public static final String ClientTypeWica = "wica";
    
    /**
     * Cookie whose non-empty session value marks a successful logon in
     * extractAuthenticationResult.
     */
    public static final String AGSessionCookieName = "NSC_AAAC";
    /**
     * Read as a header or meta header from the landing page in doLegacyPreLogon and copied into
     * PreLogonData only when non-empty.
     */
    public static final String SelfDeclaredAuthTypeHeader = "X-Citrix-AM-GatewayAuthType";
    
    /**
     * Every GET built through doHttpGet, and the EPA and transfer POSTs, carry extraHeaders; the
     * GET in getRedirectPageCookiesForFailedLogon is sent without them.
     */
    public AgeeLogon(HttpTransaction http, Header[] extraHeaders, AMUrl gatewayUrl, ResourceProvider formStrings)
    {
        m_http = http;
        m_extraHeaders = extraHeaders;
        m_gatewayUrl = gatewayUrl;
        m_formStrings = formStrings;
    }
    
    /**
     * Expects the gateway root to answer 302 to exactly /vpn/index.html, then fetches that page
     * with a 200 expected. The result is filled from cookies and headers of those two responses:
     * NSC_NAME from the first, and the auth-type header and pwcount cookie from the second. Any
     * other status or redirect throws.
     */
    public PreLogonData doLegacyPreLogon() throws AuthManException
    {
        Utils.block("AgeeLogon.doLegacyPreLogon");
        
        PreLogonData preLogonData = null;
        
        int agHttpStatus = doHttpGet(m_gatewayUrl);
        
        // Only one retry; a second 403 falls through to the 302 check below and throws.
        if (agHttpStatus == HttpStatus.SC_FORBIDDEN)
        {
            Utils.msg("AgeeLogon.doLegacyPreLogon Got a 403/Forbidden response. Trying again.");
            agHttpStatus = doHttpGet(m_gatewayUrl);
        }
        
        if (agHttpStatus != HttpStatus.SC_MOVED_TEMPORARILY)
        {
            throwUnexpectedStatus(agHttpStatus);
        }
        
        String redirectLocation = m_http.getResponseHeaderValue("Location");
        
        // Exact string match, so a location such as /vpn/index.html?x is rejected too.
        if (("/vpn/index.html".equals(redirectLocation)) == false)
        {
        	// A redirect under /epa/ gets an access-denied error instead of the generic
        	// unexpected-redirect protocol error.
        	if (redirectLocation.startsWith("/epa/"))
        	{
        		// we may get this when the EPA is enabled on the gateway
        		throw AuthManException.accessDenied("The gateway requires a pre-authentication EPA scan; this is not supported");
        	}
        	
            throwUnexpectedRedirectLocation(redirectLocation);
        }
        
        preLogonData = new PreLogonData();
        
        // Read from the root response now, before the next doHttpGet resets the transaction for
        // the landing page request.
        HttpCookie clientCertUsernameCookie = AuthHttpUtils.tryExtractCookieFromResponseHeaders("NSC_NAME", m_http.getAllResponseHeaders());
        
        // A missing or expired cookie leaves m_clientCertUsername at its default empty string.
        if (clientCertUsernameCookie != null && (clientCertUsernameCookie.hasExpired() == false))
        {
        	try
        	{
        		// Percent-decoded as UTF-8, so a cookie value a%20b becomes "a b".
        		preLogonData.m_clientCertUsername = URLDecoder.decode(clientCertUsernameCookie.getValue(), "UTF-8");
        	}
        	catch (java.io.UnsupportedEncodingException ex)
        	{
        		throw AuthManException.protocolError("Could not decode the NSC_NAME cookie value");
        	}        	
        }

        int clientIndexHttpStatus;
        
        try
        {
        	// The first attempt keeps the body; only after an SSL failure is the same URL fetched
        	// again with the body always discarded.
        	clientIndexHttpStatus = doHttpGet(AuthHttpUtils.constructUrlFromHostRelativePath(m_gatewayUrl, redirectLocation), false);
        }
        catch (SSLFailureException ex)
        {
            // Repeat the request, discarding the body, in case of SSL early termination
            Utils.amWarn("Received an SSL failure while asking for the redirected landing page. Repeating request and discarding body in case of SSL early termination bug.)");
            
            clientIndexHttpStatus = doHttpGet(AuthHttpUtils.constructUrlFromHostRelativePath(m_gatewayUrl, redirectLocation), true);
        }

        if (clientIndexHttpStatus != HttpStatus.SC_OK)
        {
            throwUnexpectedStatus(clientIndexHttpStatus);
        }
        
        // Reads whichever landing page response succeeded, from either the first or the repeated
        // request.
        String selfDeclaredAuthtype = AuthHttpUtils.getHeaderOrMetaHeader(m_http, SelfDeclaredAuthTypeHeader);
        
        if (selfDeclaredAuthtype != null && selfDeclaredAuthtype.length() > 0)
        {
        	Utils.amLog("The gateway gave a self declared auth type: '%s'", selfDeclaredAuthtype);
        	preLogonData.m_SelfDeclaredAuthtype = selfDeclaredAuthtype;
        }
        
        // No Set-Cookie at all means zero passwords; a Set-Cookie without pwcount is a protocol
        // error.
        if (AuthHttpUtils.isSetCookieHeaderInResponseHeaders(m_http.getAllResponseHeaders()))
        {
            HttpCookie pwcountCookie = AuthHttpUtils.tryExtractCookieFromResponseHeaders("pwcount", m_http.getAllResponseHeaders());
            
            if (pwcountCookie == null)
            {
                throwMissingCookie("pwcount");
            }
            
            String pwcountCookieValue = pwcountCookie.getValue();
            
            // The cookie value does not equal the count: "0" maps to one password and "2" to two,
            // while any other value, for example "1", throws.
            if ("0".equals(pwcountCookieValue) == true)
            {
                preLogonData.m_passwordCount = 1;
            }
            else if ("2".equals(pwcountCookieValue) == true)
            {
                preLogonData.m_passwordCount = 2;
            }
            else
            {
                throw AuthManException.protocolError("Unexpected cookie value received (pwcountCookieValue=%s)", pwcountCookieValue);
            }
        }
        else
        {
            preLogonData.m_passwordCount = 0;
        }
        
        return preLogonData;
    }
    
    /**
     * Always throws, so the caller never continues past it.
     */
    private void throwMissingCookie(String cookieName) throws AuthManException
    {
        throw AuthManException.protocolError("The gateway response did not contain the expected cookie (%s)", cookieName);
    }
    
    /**
     * Downloads the location given in the 302 "Location:" response header of the last request, so that
     * the http transaction stores the cookies it returns. The response itself is not checked.
     */
    public void getRedirectPageCookiesForFailedLogon() throws AuthManException
    {
        Utils.block("AgeeLogon.getRedirectPageCookiesForFailedLogon");

        // Read before the transaction is reset below, while the 302 response is still held.
        String relativeLocation = m_http.getResponseHeaderValue("Location");
        
        // A null or empty Location is rejected before any URL is built from it.
        if (TextUtils.isEmpty(relativeLocation))
        {
            throw AuthManException.protocolError("The 302 relative URL location returned from AGEE was empty / missing.");
        }
        
        Utils.msg("relativeLocation=%s", relativeLocation);
        
        AMUrl redirectUrl = AuthHttpUtils.constructUrlFromHostRelativePath(m_gatewayUrl, relativeLocation);
        
        Utils.msg("redirectUrl=%s", redirectUrl);
        
        // Keeps the cookie jar, so the GET sends the cookies collected so far and the jar also
        // receives the ones this response sets.
        m_http.resetButRetainCookieJar();
        
        m_http.setRequest(new HttpGet(redirectUrl.toURI()));
        
        m_http.sendAndReceive();
        
        Utils.msg("The request returned status code %s", m_http.getResponseStatusCode());
    }

    /**
     * Requires a key manager for the gateway before sending anything. The gateway root must answer
     * 302 (after at most one 403 retry), and the cookies on that 302 decide the result.
     */
    public AuthenticationResult doCertOnlyLogon(InternalRequestParams internalParams) throws AuthManException
    {
        Utils.block("AgeeLogon.doCertOnlyLogon");
        
        if (internalParams.getKeyManager(m_gatewayUrl, true) == null)
        {
            throw AuthManException.noKeyManagerForCertificateAuth();
        }
        
        AuthenticationResult result;
        
        int agHttpStatus = doHttpGet(m_gatewayUrl);
        
        if (agHttpStatus == HttpStatus.SC_FORBIDDEN)
        {
            Utils.msg("AgeeLogon.doCertOnlyLogon Got a 403/Forbidden response. Trying again.");
            agHttpStatus = doHttpGet(m_gatewayUrl);
        }
        
        if (agHttpStatus != HttpStatus.SC_MOVED_TEMPORARILY)
        {
            throwUnexpectedStatus(agHttpStatus);
        }

        // No redirect is followed; the session or error cookie must already be on the first 302.
        result = extractAuthenticationResult(m_http);
        
        return result;
    }
    
    /**
     * Follows two hops, each of which must be a 302: the root, then its Location. The result comes
     * from the cookies on the second 302.
     */
    public AuthenticationResult doAnonymousLogon(InternalRequestParams internalParams) throws AuthManException
    {
        Utils.block("AgeeLogon.doAnonymousLogon");
        
        int agHttpStatus = doHttpGet(m_gatewayUrl);
        
        if (agHttpStatus == HttpStatus.SC_FORBIDDEN)
        {
        	Utils.msg("AgeeLogon.doAnonymousLogon Got a 403/Forbidden response. Trying again.");
            agHttpStatus = doHttpGet(m_gatewayUrl);
        }
        
        if (agHttpStatus != HttpStatus.SC_MOVED_TEMPORARILY)
        {
            throwUnexpectedStatus(agHttpStatus);
        }
        String redirectLocation = m_http.getResponseHeaderValue("Location");
        
        // The relative Location is resolved against the gateway URL; the first 302's Location is
        // read before the second GET resets the transaction.
        AMUrl redirectLocationUrl = AuthHttpUtils.constructUrlFromHostRelativePath(m_gatewayUrl, redirectLocation);
        
        Utils.msg("redirectLocation 1 =%s", redirectLocation);
        
        agHttpStatus = doHttpGet(redirectLocationUrl);
        
        if (agHttpStatus != HttpStatus.SC_MOVED_TEMPORARILY)
        {
            throwUnexpectedStatus(agHttpStatus);
        }
        
        Utils.msg("redirectLocation 2 =%s", m_http.getResponseHeaderValue("Location"));
        
        return extractAuthenticationResult(m_http);
    }
        
    /**
     * Sends logout requests according to the proxy mode. Any AuthManException gets the gateway
     * added to its info, is logged, and is rethrown. The gateway host's cookies are cleared in
     * every case.
     */
    public void destroySession(GatewayProxyMode proxyMode, FancyCookieStore cookieStore) throws AuthManException
    {
        Utils.block("AgeeLogon.destroySession gatewayUrl='%s' proxyMode=%s", m_gatewayUrl, proxyMode);
    
        try
        {
            switch (proxyMode)
            {
                // Logout comes first, then the landing page is requested.
                case SG:
                {
                    // log out first, then request the landing page
                    doHttpGetRelative("/logout.aspx");
                    doHttpGetRelative("/vpn/index.html");
                    
                    break;
                }
                case ENTCVPN:
                {
                    doHttpGetRelative("/cgi/logout");
                    break;
                }
                // Modes other than SG and ENTCVPN are rejected without contacting the gateway.
                default:
                {
                    throw AuthManException.systemError("AgeeLogon.destroySession called with an unexpected proxy mode: %d", proxyMode);
                }
            }
            
            Utils.msg("Done");
        }
        catch (AuthManException ex)
        {
            ex.addInfo("During AgeeLogon.destroySession gateway='%s'", m_gatewayUrl);
            Utils.logException(ex);
            throw ex;
        }
        finally
        {
            // Runs even when logout or the mode check threw, so the cookies for this host never
            // outlive destroySession.
            cookieStore.clearForHost(m_gatewayUrl.getHostName());
        }
    }

    /**
     * A result returned by extractAuthenticationResult has exactly one outcome: either
     * sessionCookies is set and the flag is false, or sessionCookies is null and the flag is true.
     */
    public static class AuthenticationResult
    {
        /**
         * Session cookie in header-value form, produced by AuthHttpUtils.cookieToHeaderValue.
         */
        public String sessionCookies;
        public boolean invalidCredentialsSupplied = false;
    }
    
    /**
     * Checks NSC_AAAC first and NSC_VPNERR second. An invalid-credentials error code comes back as
     * a flag, other error codes throw, and a response with neither cookie throws a protocol error.
     * Being static, it can read any transaction's last response.
     */
    public static AuthenticationResult extractAuthenticationResult(HttpTransaction http) throws AuthManException
    {
        Utils.block("AgeeLogon.extractAuthenticationResult");

        AuthenticationResult authResult = new AuthenticationResult();
        
        HttpCookie sessionCookie = AuthHttpUtils.tryExtractCookieFromResponseHeaders(AGSessionCookieName, http.getAllResponseHeaders());
        
        // An NSC_AAAC cookie that is empty or fails isSessionCookie does not count, and the error
        // cookie is checked instead.
        if (sessionCookie != null && TextUtils.isEmpty(sessionCookie.getValue()) == false && AuthHttpUtils.isSessionCookie(sessionCookie))
        {
            authResult.sessionCookies = AuthHttpUtils.cookieToHeaderValue(sessionCookie);
        }
        else
        {
            sessionCookie = AuthHttpUtils.tryExtractCookieFromResponseHeaders("NSC_VPNERR", http.getAllResponseHeaders());

            if (sessionCookie != null && AuthHttpUtils.isSessionCookie(sessionCookie))
            {
                // The error cookie's value is mapped to a VpnErrorCookieCode; only
                // InvalidCredentials is returned to the caller rather than thrown.
                PrimaryAuthException.VpnErrorCookieCode vpnErrorCode = PrimaryAuthException.VpnErrorCookieCode.toVpnErrorCode(sessionCookie.getValue());
                Utils.amLog("NSC_VPNERR cookie received '%s' (%s)", sessionCookie, vpnErrorCode);
                
                if (vpnErrorCode == PrimaryAuthException.VpnErrorCookieCode.InvalidCredentials)
                {
                    authResult.invalidCredentialsSupplied = true;
                }
                else
                {
                    throw AuthManException.gatewayErrorFromVpnCookie(sessionCookie.getValue());
                }
            }
            else
            {
                throw AuthManException.protocolError("The gateway response did not contain an expected cookie (%s or %s)", AGSessionCookieName, "NSC_VPNERR");
            }
        }
        
        return authResult;
    }

    /**
     * Works on the response still held from the logon request. It rejects client choices, requires
     * a 302, and skips a post-auth EPA scan when redirected to it. It then requires a
     * /cgi/setclient redirect whose query becomes the client type, so /cgi/setclient?wica gives
     * wica, which finalizeSession completes.
     */
    public void doLegacyPostLogon(
            AuthRequirementsFulfiller authRequirementsFulfiller,
            SessionModeUpdater sessionModeUpdater,
            String vpnConfigPresentationData,
            String deviceUniqueIdData,
            VpnSupport vpnSupport) throws AuthManException
    {
        Utils.block("AgeeLogon.doLegacyPostLogon");
        
        // Set before any check, so a failure below leaves the updater in ENTCVPN mode.
        sessionModeUpdater.setCurrentProxyMode(GatewayProxyMode.ENTCVPN);
        
        // Runs before the status check so a choices redirect gets its own message.
        throwIfClientChoices();
        
        if (m_http.getResponseStatusCode() != HttpStatus.SC_MOVED_TEMPORARILY)
        {
            throw AuthManException.protocolError("AgeeLogon.doLegacyPostLogon - HTTP status was %s (expected %s)", m_http.getResponseStatusCode(), HttpStatus.SC_MOVED_TEMPORARILY);
        }

        String redirectLocation = m_http.getResponseHeaderValue("Location");
        
        Utils.msg("redirectLocation=%s", redirectLocation);
        
        // The location returned after skipping the scan replaces the postepa one and must still
        // pass the setclient check.
        if ("/vpns/postepa.html".equals(redirectLocation))
        {
            redirectLocation = performLegacyPostAuthEpaScan();
        }
        
        if (redirectLocation.startsWith("/cgi/setclient") == false)
        {
            throwUnexpectedRedirectLocation(redirectLocation);
        }
        
        AMUrl redirectLocationUrl = AuthHttpUtils.constructUrlFromHostRelativePath(m_gatewayUrl, redirectLocation);
        
        String clientType = redirectLocationUrl.getQueryString();
        
        finalizeSession(authRequirementsFulfiller, clientType, sessionModeUpdater, vpnConfigPresentationData, deviceUniqueIdData, vpnSupport);
    }
    
    /**
     * Null until finalizeSession has stored the setclient body, and also null when that body could
     * not be read.
     */
    public String getSetClientResponseBody()
    {
        return m_setClientResponseBody;
    }
    
    /**
     * Downloads /vpns/postepa.html, which must answer 200. It then POSTs an empty request to
     * /epaskip, which must answer 302. The Location of that 302 is returned for doLegacyPostLogon
     * to validate.
     */
    private String performLegacyPostAuthEpaScan() throws AuthManException
    {
        Utils.block("AgeeLogon.performLegacyPostAuthEpaScan");
        
        // Keeps the cookie jar, so the skip POST below carries any cookies set by the page
        // download.
        m_http.resetButRetainCookieJar();
        
        {
            // download the post-auth EPA page

            AMUrl postEpaUrl = AuthHttpUtils.constructUrlFromHostRelativePath(m_gatewayUrl, "/vpns/postepa.html");
            
            m_http.setRequest(new HttpGet(postEpaUrl.toURI()));
            m_http.addHeaders(m_extraHeaders);
            m_http.sendAndReceive();
            
            int statusCode = m_http.getResponseStatusCode();
            
            if (HttpStatus.SC_OK != statusCode)
            {
                throw AuthManException.protocolError("Received unexpected HTTP status %s while downloading the post-auth EPA scan requirements", statusCode);
            }
        }
        
        {
            Utils.msg("Skipping EPA");
            
            // skip the EPA scan instead of performing it
            
            m_http.resetButRetainCookieJar();
            
            AMUrl epaSkipUrl = AuthHttpUtils.constructUrlFromHostRelativePath(m_gatewayUrl, "/epaskip");
            
            m_http.setRequest(new HttpPost(epaSkipUrl.toURI()));
            m_http.addHeaders(m_extraHeaders);			
            m_http.sendAndReceive();
            
            int statusCode = m_http.getResponseStatusCode();
            
            if (HttpStatus.SC_MOVED_TEMPORARILY != statusCode)
            {
                throw AuthManException.protocolError("Received unexpected HTTP status %s after skipping the post-auth EPA scan", statusCode);
            }
            
            String redirectLocation = m_http.getResponseHeaderValue("Location");
            
            Utils.msg("redirectLocation=%s", redirectLocation);
            
            return redirectLocation;
        }
    }
    
    /**
     * Order matters: the client type is mapped before any request, so an unknown type fails
     * without contacting the gateway. Then setclient is requested and its body stored, the final
     * mode is reported, and a 480 is checked. After that comes the optional session transfer, then
     * the final status check, and VPN details last.
     */
    private void finalizeSession(
            AuthRequirementsFulfiller authRequirementsFulfiller, 
            String clientType, 
            SessionModeUpdater sessionModeUpdater,
            String vpnConfigPresentationData,
            String deviceUniqueIdData,
            VpnSupport vpnSupport) throws AuthManException
    {
        Utils.block("AgeeLogon.finalizeSession gatewayUrl='%s' clientType=%s", m_gatewayUrl, clientType);
        
        sessionModeUpdater.setCurrentProxyMode(GatewayProxyMode.ENTCVPN);
        
        GatewayProxyMode outProxyMode = determineSessionType(clientType);
        
        // The client type is appended unchanged as the query, so andr requests
        // /cgi/setclient?andr.
        doHttpGetRelative("/cgi/setclient?" + clientType);
        
        // Must run before performSessionTransfer, which resets the transaction and replaces this
        // response.
        storeSetClientBodyResponse();
        
        // Reported before the license check, so an out-of-licenses failure still leaves the
        // updater in the final mode.
        sessionModeUpdater.setCurrentProxyMode(outProxyMode);
        
        throwIfNoLicenses();
        
        performSessionTransfer(authRequirementsFulfiller, clientType);
        
        // Checks the last response: the transfer POST's when a transfer happened, otherwise the
        // setclient response.
        checkFinalResponse();
        
        // Set only by determineSessionType for the andr client type.
        if (m_fullVpn)
        {
        	VpnSupport.VpnInfo vpnInfo = vpnSupport.getVpnInfo(m_gatewayUrl, vpnConfigPresentationData, deviceUniqueIdData);
        	sessionModeUpdater.setVpnCapable(vpnInfo.m_vpnCapable);
        	sessionModeUpdater.setVpnConfigFileLocation(vpnInfo.m_vpnConfigFileLocation);
        }
    }
    
    /**
     * Maps a client type to a proxy mode: WICA gives SG, cvpn gives ENTCVPN, and Andr gives
     * ENTCVPN with full VPN. Anything else, including an empty string, throws. m_fullVpn is
     * cleared first, so an earlier andr result never carries over.
     */
    public GatewayProxyMode determineSessionType(String clientType) throws AuthManException
    {
        Utils.block("AgeeLogon.determineSessionType clientType=%s", clientType);
        
        String lowerCaseClientType = clientType.toLowerCase(Locale.US);
        
        GatewayProxyMode outProxyMode;
        
        m_fullVpn = false;
        
        if ("wica".equals(lowerCaseClientType))
        {
            outProxyMode = GatewayProxyMode.SG;
        }
        else if ("cvpn".equals(lowerCaseClientType))
        {
            outProxyMode = GatewayProxyMode.ENTCVPN;
        }
        else if ("andr".equals(lowerCaseClientType))
        {
            outProxyMode = GatewayProxyMode.ENTCVPN;
            m_fullVpn = true;
        }
        else
        {
            throw AuthManException.protocolError("Received an unexpected clientType from the gateway: '%s'. " +
            		"This may indicate the gateway is not configured correctly.", clientType);
        }
        
        Utils.msg("outProxyMode=%s", outProxyMode);
        
        return outProxyMode;
    }
    
    /**
     * Reads the setclient response; 480 is a gateway-specific status, not a standard HTTP one.
     */
    private void throwIfNoLicenses() throws AuthManException
    {
        // the gateway answers 480 when it is out of licenses
        if (480 == m_http.getResponseStatusCode())
        {
            throw AuthManException.outOfLicenses();
        }
    }

    /**
     * Skipped when setclient did not answer 200 or the client type is wica. Otherwise the session
     * list is read from the setclient body. When it is non-empty, the first session's id is posted
     * to /cgi/tlogin as adr together with cm=Transfer.
     */
    private void performSessionTransfer(AuthRequirementsFulfiller authRequirementsFulfiller, String clientType) throws AuthManException
    {
        Utils.block("AgeeLogon.performSessionTransfer");
        
        if (HttpStatus.SC_OK != m_http.getResponseStatusCode())
        {
            Utils.msg("Not needed (not a 200 response)");
            return;
        }
        
        if ("wica".equalsIgnoreCase(clientType))
        {
            Utils.msg("Not needed (wica/sg mode session)");
            return;
        }

        // Body of the setclient response, read before the reset below discards it.
        SessionInfo[] sessions = tryExtractSessionInfo(m_http.getUtf8Response());
        
        if (sessions.length == 0)
        {
            return;
        }
        
        String sessionToTransfer;
        
        {
            // always transfer the first session from the list

            final int IndexOfSessionToTransfer = 0;

            sessionToTransfer = sessions[IndexOfSessionToTransfer].id;
    
            if (TextUtils.isEmpty(sessionToTransfer))
            {
                // A blank id at index 0 ends the logon as a user cancellation.
                throw AuthManException.cancelledByUser("The user cancelled NSG session transfer");
            }
        }
        
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        
        nvps.add(new BasicNameValuePair("adr", sessionToTransfer));
        nvps.add(new BasicNameValuePair("cm", "Transfer"));

        m_http.resetButRetainCookieJar();
        
        m_http.setRequest(new HttpPost(AuthHttpUtils.constructUrlFromHostRelativePath(m_gatewayUrl, "/cgi/tlogin").toURI()));

        m_http.addHeaders(m_extraHeaders);
        
        m_http.setContentType("application/x-www-form-urlencoded");
        
        try
        {
            // Form-encoded as UTF-8, giving a body such as adr=s1&cm=Transfer.
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps, "UTF-8");
            m_http.setPostData(entity);
        }
        catch (UnsupportedEncodingException e)
        {
            throw AuthManException.systemError("Failed to URL encode a session transfer post data");
        }

        m_http.sendAndReceive();
        // A non-302 answer is only logged here; checkFinalResponse then accepts 200 or 302 and
        // rejects any other status.
        if (m_http.getResponseStatusCode() != HttpStatus.SC_MOVED_TEMPORARILY)
        {
        	Utils.msg("Transfer logon response HTTP status was not a %s! (status=%s)", HttpStatus.SC_MOVED_TEMPORARILY, m_http.getResponseStatusCode());
        }
        
        Utils.msg("Done");
    }
    
    SessionInfo[] tryExtractSessionInfo(String html_text) throws AuthManException
    {
        Utils.block("AgeeLogon.tryExtractSessionInfo");
        
        /*
         * Scans the page for session entries: each session id is taken from the value of the
         * "adr" form control, and the IP address from the next <td> cell after it.
         */
        
        ArrayList<SessionInfo> sessions = new ArrayList<SessionInfo>();
        
        try
        {
            char quotationMarkCharacter = '"';

            final String patternTofindSessionId = "name=\"adr\"value=\"";

            int searchFromIndex = 0;

            // Find all occurrences of "name=\"adr\"value=\""

            while (true)
            {
                // Each search starts past the previous entry's closing quote, or past its </td>
                // when an IP was found, so no entry is read twice.
                int positionOfMatch = html_text.indexOf(patternTofindSessionId, searchFromIndex);
                
                if (-1 == positionOfMatch)
                {
                    break;	// break from the main search 'while' loop.
                }

                // start scanning after the pattern name
                int sessionIdValueStartPos = positionOfMatch + patternTofindSessionId.length();
                
                // find the next " character from sessionIdValueStartPos
                int closingQuotePos = html_text.indexOf(quotationMarkCharacter, sessionIdValueStartPos);
                
                // A value without a closing quote ends the scan and drops that last entry.
                if (-1 == closingQuotePos)
                {
                    break;	// break from the main search 'while' loop.
                }
                
                // Extract the raw core 'ADR' value
                String encodedStringId = html_text.substring(sessionIdValueStartPos, closingQuotePos);

                SessionInfo currentSession = new SessionInfo();
                
                // A FormatException from decoding here or for the IP discards every session found
                // so far.
                currentSession.id = Utils.htmlDecode(encodedStringId);
                currentSession.id = currentSession.id.trim();

                Utils.msg("sessionId=%s", currentSession.id);

                // adjust search start position beyond the quotePos found.
                searchFromIndex = closingQuotePos + 1;

                // Continue from this point to extract the IP address.
                String tag_td = "<td>";	// start tag
                String tag_slash_td = "</td>"; // closing tag

                // Now search for the opening tag "<td>"
                int opening_td_tag_pos = html_text.indexOf(tag_td, closingQuotePos);
                
                // With no <td> or no </td> the IP stays null, and scanning resumes just after the
                // id's closing quote.
                if (-1 != opening_td_tag_pos)
                {
                    // move beyond the opening tag
                    int substring_start_index = opening_td_tag_pos + tag_td.length();
                    
                    // and search for the closing </td> tag
                    int closing_td_tag_pos = html_text.indexOf(tag_slash_td, substring_start_index);
                    
                    if (-1 != closing_td_tag_pos)
                    {
                        String encodedIpAddress = html_text.substring(substring_start_index, closing_td_tag_pos);
                        
                        currentSession.ipAddress = Utils.htmlDecode(encodedIpAddress);
                        currentSession.ipAddress = currentSession.ipAddress.trim();

                        // readjust by skipping the closing</td> tag
                        searchFromIndex = closing_td_tag_pos + tag_slash_td.length();
                    }
                }

                Utils.msg("ip=%s", currentSession.ipAddress);
                
                sessions.add(currentSession);
            }
        }
        catch (FormatException ex)
        {
            Utils.amWarn("Caught exception: %s", ex.getMessage());
            // One undecodable entry makes the whole list empty, which the transfer treats as
            // having nothing to transfer.
            sessions.clear();
        }
        
        // A list that fails validation is emptied, so callers see either a fully valid list or
        // none.
        if (checkSessionInfo(sessions) == false)
        {
            sessions.clear();
        }

        return sessions.toArray(new SessionInfo[sessions.size()]);
    }

    /**
     * A single session needs only a non-empty id; its IP may be missing. With two or more, every
     * entry needs both an id and an IP, and ids must be distinct, so ids a and a fail. An empty
     * list passes and yields an empty array.
     */
    private boolean checkSessionInfo(List<SessionInfo> sessions)
    {
        Utils.block("AgeeLogon.checkSessionInfo");
        
        if (sessions.size() == 1)
        {
            if (TextUtils.isEmpty(sessions.get(0).id))
            {
                Utils.msg("Found empty session id");
                return false;
            }
            return true;
        }
        
        HashSet<String> sessionIdSet = new HashSet<String>();
        
        for (SessionInfo sessionInfo : sessions)
        {
            if (TextUtils.isEmpty(sessionInfo.id) || TextUtils.isEmpty(sessionInfo.ipAddress))
            {
                Utils.msg("Found empty session id or IP address");
                return false;
            }
            
            if (sessionIdSet.add(sessionInfo.id) == false)
            {
                Utils.msg("Found duplicate session id");
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Only 200 and 302 pass; every other status, including 480 if it reached here, throws.
     */
    private void checkFinalResponse() throws AuthManException
    {
        int status = m_http.getResponseStatusCode();
        
        boolean checked = false;
        
        if (HttpStatus.SC_MOVED_TEMPORARILY == status
                || HttpStatus.SC_OK == status)
        {
            checked = true;
        }
        
        if (checked == false)
        {
            throwUnexpectedStatus(status);
        }
    }
    
    /**
     * A body that cannot be read is stored as null instead of failing the logon.
     */
    private void storeSetClientBodyResponse()
    {
        try
        {
            m_setClientResponseBody = m_http.getUtf8Response();
        }
        catch (AuthManException ex)
        {
            m_setClientResponseBody = null;
        }
    }
    
    /**
     * The path and query are resolved against the gateway URL, e.g. /cgi/logout on the configured
     * gateway host.
     */
    private int doHttpGetRelative(String pathAndQuery) throws AuthManException
    {
        AMUrl url = AuthHttpUtils.constructUrlFromHostRelativePath(m_gatewayUrl, pathAndQuery);
        return doHttpGet(url);
    }
    
    private int doHttpGet(AMUrl url) throws AuthManException
    {
        return doHttpGet(url, false);
    }
    
    /**
     * Every GET resets the transaction while keeping cookies and adds the extra headers. Callers
     * read headers and body from m_http after it returns the status. Passing true makes
     * sendAndReceive always discard the body.
     */
    private int doHttpGet(AMUrl url, boolean alwaysDiscardBody) throws AuthManException
    {
        m_http.resetButRetainCookieJar();
        m_http.setRequest(new HttpGet(url.toURI()));
        m_http.addHeaders(m_extraHeaders);
        m_http.sendAndReceive(alwaysDiscardBody);
        return m_http.getResponseStatusCode();
    }

    private void throwUnexpectedStatus(int httpStatus) throws AuthManException
    {
        throw AuthManException.protocolError("Received an unexpected HTTP status %s from the gateway", httpStatus);
    }
    
    private void throwUnexpectedRedirectLocation(String redirectLocation) throws AuthManException
    {
        throw AuthManException.protocolError("Received an unexpected redirect location from the gateway: location=%s", redirectLocation);
    }
    
    /**
     * Acts only on a 302 whose Location is exactly /vpns/choices.html; any other response passes
     * through unchanged.
     */
    private void throwIfClientChoices() throws AuthManException
    {
        if (HttpStatus.SC_MOVED_TEMPORARILY == m_http.getResponseStatusCode())
        {
            String location = m_http.getResponseHeaderValue("Location");
            
            if ("/vpns/choices.html".equals(location))
            {
                throw AuthManException.protocolError("The gateway is configured for client choices; this is not supported");
            }
        }
    }
    
    /**
     * One entry parsed from the setclient page; ipAddress may stay null when no <td> cell follows
     * the id.
     */
    private static class SessionInfo
    {
        public String id;
        public String ipAddress;
    }

    /**
     * Defaults stand when the gateway sends nothing: empty client-certificate user name, zero
     * passwords, and a null self-declared auth type.
     */
    public static class PreLogonData
    {
    	public String m_clientCertUsername = "";
        public int m_passwordCount = 0;
        public String m_SelfDeclaredAuthtype = null;
    }
    
    private HttpTransaction m_http;
    private Header[] m_extraHeaders;
    private AMUrl m_gatewayUrl;
    
    private ResourceProvider m_formStrings;

    /**
     * Receives the proxy mode and VPN details as a logon proceeds. setCurrentProxyMode is called
     * more than once per logon, first with ENTCVPN and then with the mode the client type selects.
     */
    public interface SessionModeUpdater
    {
        void setCurrentProxyMode(GatewayProxyMode proxyMode);
        void setVpnCapable(boolean vpnCapable);
        void setVpnConfigFileLocation(String vpnConfigFileLocation);
    }
    
    /**
     * Set by storeSetClientBodyResponse and returned by getSetClientResponseBody.
     */
    private String m_setClientResponseBody;
    /**
     * True only after determineSessionType has seen the andr client type; finalizeSession reads it
     * to decide whether to fetch VPN info.
     */
    private boolean m_fullVpn;
}
