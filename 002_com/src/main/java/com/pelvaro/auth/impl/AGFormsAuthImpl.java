/*
 * Runs a gateway forms logon. It first probes the gateway's authenticate path with a HEAD request
 * to see whether it answers with the forms response type. authenticate then GETs the initial form,
 * passes that response to CommonFormsAuth to complete the exchange with the user, and parses the
 * final gateway session XML into AgAuthenticationData. If the session reports full VPN support, it
 * also fetches the VPN configuration. destroySession sends a GET to the logon point and then
 * clears that host's cookies. The XPath parsing relies on the namespace context built once in the
 * static block.
 */
package com.pelvaro.auth.impl;

import android.text.TextUtils;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.AuthRequirementsFulfiller;
import com.pelvaro.auth.GatewayInfo;
import com.pelvaro.auth.exceptions.AuthManException;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicHeader;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * This class implements the Access Gateway specific forms authentication protocol
 * and related functionality.
 */
public class AGFormsAuthImpl
{
    /**
     * Accepted UrlRewriteRule values; ParseUrlRewriteRule matches them ignoring case and rejects
     * anything else.
     */
    public static final String RewriteRuleSG = "sg";
    public static final String RewriteRuleEntCvpn = "entcvpn";

    //  The namespace context for parsing Gateway responses as XML
    public static final NamespaceContext s_gatewayresponseNamespaceContextMapper;
    /**
     * This namespace is bound to the prefix "p", which every XPath expression in
     * parseAGSuccessResponse uses, such as "p:GatewaySession/p:SessionInformation".
     */
    public static final String GatewaySessionResponseNamespace = "http://pelvaro.com/gateway/session/1";
    public static final String GatewaySessionResponsePrefix = "p";

    /**
     * Read from the probe response; when it is non-empty, its value becomes the probe result's
     * optionalFormsStartPath.
     */
    public static final String FormsStartHeaderName = "X-Citrix-Forms-Start";
    public static final String DefaultGatewayFormsPath = "/cgi/authenticate";
    public static final String AGFormsProtocolName = "AGForms";
    public static final String GatewaySessionFormsResponseContentType = "application/vnd.citrix.gatewaysession-1+xml";

    /**
     * Runs once at class load, so the namespace context exists before any response can be parsed.
     */
    static
    {
        NamespaceContextMapperBuilder nsBuilder = new NamespaceContextMapperBuilder();
        nsBuilder.add(GatewaySessionResponseNamespace, GatewaySessionResponsePrefix);
        s_gatewayresponseNamespaceContextMapper = nsBuilder.createNamespaceContext();
    }

    /**
     * All members are static, so a private constructor keeps the class from being instantiated.
     */
    private AGFormsAuthImpl()
    {
    }

    /**
     * The result starts with both flags false. Only an AuthManException is caught here, and it is
     * logged and leaves those flags unchanged, so callers check probeWasSuccessful rather than
     * catching.
     */
    public static FormsProbeResult doFormsSupportProbe(InternalRequestParams requestParams, AMUrl gatewayUrl)
    {
        Utils.amLog("doFormsSupportProbe starts");
        FormsProbeResult result = new FormsProbeResult();
        result.probeWasSuccessful = false;
        result.supportsForms = false;

        try
        {
            // Builds the gateway root from an empty host-relative path, then appends the default
            // forms path to it.
            final AMUrl gatewayRoot = AuthHttpUtils.constructUrlFromHostRelativePath(gatewayUrl, "");
            final AMUrl authUrl = AuthHttpUtils.constructUrlFromHostRelativePath(gatewayRoot, DefaultGatewayFormsPath);

            final HttpTransaction httpTransaction = new HttpTransaction(requestParams);
            final List<Header> headers = getCommonHeaders(requestParams.getDependencies(), gatewayRoot);

            final String agAndCWAForms = "application/vnd.citrix.authenticateresponse-1+xml, application/vnd.citrix.gatewaysession-1+xml";

            // The Accept header offers both the authenticate response and gateway session types,
            // but forms support counts only on a 200 whose content type contains the authenticate
            // response type.
            final int statusCode = doHttpHead(httpTransaction, authUrl, headers.toArray(new Header[headers.size()]), agAndCWAForms);
            if (statusCode == HttpStatus.SC_OK
                    && httpTransaction.doesContentHeaderContainType("application/vnd.citrix.authenticateresponse-1+xml"))
            {
                result.supportsForms = true;
                // This is an optional AGForms response header flag.
                String formsStart = httpTransaction.getResponseHeaderValue(FormsStartHeaderName);
                // An empty header value leaves optionalFormsStartPath unset, so authenticate later
                // falls back to the default path.
                if (formsStart.length() > 0)
                {
                    result.optionalFormsStartPath = formsStart;
                }
                // Set only together with supportsForms, so a 200 with another content type still
                // reports both flags false.
                result.probeWasSuccessful = true;
            }
        }
        catch (AuthManException ex)
        {
            Utils.amLog("AGFormsAuthImpl.doFormsSupportProbe caught AuthManException: %s", ex);
        }
        finally
        {
            Utils.amLog("doFormsSupportProbe finishes with result: %s", result);
        }

        return result;
    }

    public static AgAuthenticationData authenticate(GatewayInfo gateway, InternalRequestParams transportParams,
            AuthRequirementsFulfiller fulfiller, String optionalFormsPath)
            throws AuthManException
    {
        Utils.amLog("AGFormsAuthImpl.authenticate starts");

        try
        {
            final AMUrl logonPoint = gateway.getLogonPointUrl();
            // A null or empty optionalFormsPath falls back to DefaultGatewayFormsPath. Either path
            // is resolved against the logon point's host.
            final AMUrl authUrl = (optionalFormsPath != null) && (optionalFormsPath.length()>0)
                                ? AuthHttpUtils.constructUrlFromHostRelativePath(logonPoint, optionalFormsPath)
                                : AuthHttpUtils.constructUrlFromHostRelativePath(logonPoint, DefaultGatewayFormsPath);
            final List<Header> headers = getCommonHeaders(transportParams.getDependencies(), logonPoint);

            // Start by issuing a get
            final HttpResponse getResponse = requestInitialForm(transportParams, authUrl, headers);

            // Use the common forms protocol to authenticate with the user
            CommonFormsAuth commonForms = new CommonFormsAuth(AGFormsProtocolName, transportParams, fulfiller, headers);
            // The expected final content type tells the common forms loop which response ends the
            // exchange; that response is then parsed below.
            final HttpResponse finalResponse = commonForms.execute(authUrl, getResponse, GatewaySessionFormsResponseContentType);

            // Parse the response and return the information
            final AgAuthenticationData authenticated = parseAGSuccessResponse(authUrl, finalResponse);
            // Overrides the false set during parsing with whether a password was actually entered
            // during the forms exchange.
            authenticated.m_passwordLogon = commonForms.getPasswordUsed();
            // The VPN lookup happens only when FullVpn was true. Its answer can still turn
            // m_vpnCapable back to false.
            if (authenticated.m_vpnCapable)
            {
                final VpnSupport.VpnInfo vpnInfo = getVPNConfiguration(transportParams, authUrl, authenticated.m_sessionCookies);
                authenticated.m_vpnCapable = vpnInfo.m_vpnCapable;
                authenticated.m_vpnConfigFileLocation = vpnInfo.m_vpnConfigFileLocation;
            }
            Utils.amLog("AGFormsAuthImpl.authenticate succeeded. Session data is: %s", authenticated);
            return authenticated;
        }
        catch (AuthManException ex)
        {
            Utils.amLog("AGFormsAuthImpl.authenticate FAILED. Caught AuthManException: %s", ex);
            throw ex;
        }
        catch (Throwable t)
        {
            // Normalize all exceptions to AuthManExceptions
            Utils.amLog("AGFormsAuthImpl.authenticate FAILED. Caught throwable: %s", t);
            // Any non-AuthManException failure, including runtime errors, is rethrown wrapped as a
            // system error, so callers only ever see AuthManException.
            throw AuthManException.systemError(t, "AGFormsAuthImpl.authenticate FAILED");
        }
        finally
        {
            Utils.amLog("AGFormsAuthImpl.authenticate finishes");
        }
    }

    /**
     * Logs out by sending a GET to the logon point with the caller's common headers on the given
     * transaction.
     */
    public static void destroySession(HttpTransaction httpTransaction, AMUrl agLogonPoint,
            Header[] common, FancyCookieStore cookieStore)
            throws AuthManException
    {
        final HttpRequestBase logout = new HttpGet(agLogonPoint.getCanonicalURL());
        httpTransaction.setRequest(logout);
        httpTransaction.addHeaders(common);
        try
        {
            httpTransaction.sendAndReceive();
        }
        catch (AuthManException ex)
        {
            Utils.amLog("AGFormsAuthImpl.destroySession failed due to exception: %s", ex.getMessage());
            throw ex;
        }
        finally
        {
            // Runs in finally, so the logon host's cookies are cleared even when the logout
            // request throws.
            cookieStore.clearForHost(agLogonPoint.getHostName());
        }
    }

    private static int doHttpHead(HttpTransaction httpTransaction, AMUrl authUrl, Header[] common, String acceptedMimeTypes)
            throws AuthManException
    {
        // Clears the previous request state but keeps the cookie jar, so cookies from earlier
        // exchanges are sent with the HEAD.
        httpTransaction.resetButRetainCookieJar();
        final HttpRequestBase head = new HttpHead(authUrl.toURI());
        httpTransaction.setRequest(head);
        httpTransaction.addHeaders(common);
        // A null type list leaves the transaction's existing Accept setting in place.
        if (acceptedMimeTypes != null)
        {
            httpTransaction.setAcceptType(acceptedMimeTypes);
        }
        httpTransaction.sendAndReceive(true);
        return httpTransaction.getResponseStatusCode();
    }

    private static HttpResponse requestInitialForm(InternalRequestParams requestParams,
            AMUrl authUrl, List<Header> headers) throws AuthManException
    {
        // Unlike the probe, this sends the request through HttpClientWrapper and returns the raw
        // response, which CommonFormsAuth then reads.
        final HttpRequestBase httpGet = new HttpGet(authUrl.getCanonicalURL());
        httpGet.setHeaders(headers.toArray(new Header[headers.size()]));
        // setHeader is called after the common headers are set, so it replaces any Accept header
        // among them.
        httpGet.setHeader(new BasicHeader("Accept", getAcceptedMimeTypes()));
        // Passed to executeRequest as the failure message for this request.
        String exceptionMessage = "IOException during CommonFormsAuth while posting a form";
        return HttpClientWrapper.executeRequest(requestParams, httpGet, exceptionMessage);
    }

    private static String getAcceptedMimeTypes()
    {
        return "application/vnd.citrix.authenticateresponse-1+xml, application/vnd.citrix.gatewaysession-1+xml";
    }

    /**
     * Takes a parsable gateway session response from Access Gateway, extracts
     * the data therein and builds an AuthenticationData for consumption by the user.
     */
    public static AgAuthenticationData parseAGSuccessResponse(final AMUrl logonPoint, final HttpResponse response)
            throws AuthManException
    {
        // Each step below either fills a field or throws a protocol error, so a returned object
        // always carries a non-empty session cookie.
        try
        {
            final AgAuthenticationData authenticated = new AgAuthenticationData();

            // Set the protocol type (note: Forms is the only valid state for this method)
            authenticated.m_agProtocolType = AGAuthProtocolType.Forms;

            // The session gateway is the root "/" of the logon point
            authenticated.m_sessionGateway = AuthHttpUtils.constructUrlFromHostRelativePath(logonPoint, "/");

            // Provisional value; authenticate replaces it from the forms exchange.
            authenticated.m_passwordLogon = false;

            // Extract the session cookie (NSC_AAAC)
            final HttpCookie sessionCookie = AuthHttpUtils.tryExtractCookieFromResponse(
                                            "NSC_AAAC", response);
            // Rejects a missing cookie, an empty value, or a cookie that
            // AuthHttpUtils.isSessionCookie does not accept.
            if (sessionCookie == null
                || TextUtils.isEmpty(sessionCookie.getValue())
                || !AuthHttpUtils.isSessionCookie(sessionCookie))
            {
                throw AuthManException.protocolError("The %s cookie was not present as expected in the gateway response.",
                                                     "NSC_AAAC");
            }
            authenticated.m_sessionCookies = AuthHttpUtils.cookieToHeaderValue(sessionCookie);

            // The cookie is read from the response before the body is parsed. The finally block
            // consumes the response, so callers must not read it afterwards.
            final Document doc = XmlUtils.parseXmlResponseUsingNamespaces(response);
            final XPath xPath = XPathFactory.newInstance().newXPath();
            xPath.setNamespaceContext(s_gatewayresponseNamespaceContextMapper);
            final Node sessionInfoNode = (Node)xPath.evaluate("p:GatewaySession/p:SessionInformation", doc, XPathConstants.NODE);
            // A rule other than "sg" or "entcvpn" (any case) throws a protocol error that
            // propagates uncaught, while the finally block still consumes the response.
            authenticated.m_proxyMode = ParseUrlRewriteRule((String)xPath.evaluate("p:UrlRewriteRule", sessionInfoNode, XPathConstants.STRING));
            authenticated.m_secureBrowsePrefix = (String)xPath.evaluate("p:SecureBrowsePrefix", sessionInfoNode, XPathConstants.STRING);
            // FullVpn counts as true only when it is "true" in some letter case; a missing element
            // evaluates to an empty string and becomes false.
            authenticated.m_vpnCapable = parseBool((String)xPath.evaluate("p:FullVpn", sessionInfoNode, XPathConstants.STRING));
            // The LogOff value is resolved as a host-relative path against the logon point.
            authenticated.m_formsLogoffUrl = AuthHttpUtils.constructUrlFromHostRelativePath(logonPoint, (String)xPath.evaluate("p:LogOff", sessionInfoNode, XPathConstants.STRING));

            return authenticated;
        }
        catch (XPathExpressionException ex)
        {
            throw AuthManException.protocolError("Failed to parse the Gateway session document due to %s",
                    ex.getMessage());
        }
        finally
        {
            AuthHttpUtils.consumeResponse(response);
        }
    }

    /**
     * Uses the session cookie header value from parsing, so the VPN lookup runs inside the new
     * session.
     */
    private static VpnSupport.VpnInfo getVPNConfiguration(InternalRequestParams transportParams, AMUrl authUrl, String sessionCookies)
            throws AuthManException
    {
        // AGForms has no prior negotiation, so an empty TLV "success" value is passed in
        return transportParams.getVpnSupport().getVpnInfo(authUrl, sessionCookies, "");
    }

    /**
     * For example, "SG" returns SG and "EntCvpn" returns ENTCVPN, while "" or "proxy" throws.
     */
    private static GatewayProxyMode ParseUrlRewriteRule(String str)
        throws AuthManException
    {
        if (RewriteRuleEntCvpn.compareToIgnoreCase(str) == 0)
            return GatewayProxyMode.ENTCVPN;
        if (RewriteRuleSG.compareToIgnoreCase(str) == 0)
            return GatewayProxyMode.SG;
        throw AuthManException.protocolError("Failed to parse the Gateway session document's UrlRewriteRule '%s'", str);
    }

    private static boolean parseBool(String str)
    {
        // For example, "TRUE" gives true, while "yes", "1" and "" all give false.
        return "true".compareToIgnoreCase(str) == 0;
    }

    /**
     * Returns a collection of headers that should be afforded to every request at this
     * stage.
     */
    private static List<Header> getCommonHeaders(AuthManDependencies dependencies, AMUrl gatewayRoot)
    {
        // The requirement capability headers come first, followed by the gateway headers for the
        // given root.
        final List<Header> common = new ArrayList<Header>();
        common.addAll(dependencies.getRequirementCapabilityHeaders());
        common.addAll(Gateway.getCommonGatewayHeadersList(gatewayRoot));

        return common;
    }
}
