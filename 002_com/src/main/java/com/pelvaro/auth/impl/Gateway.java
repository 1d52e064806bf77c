/*
 * Wraps one GatewayInfo and drives sign-on and sign-off against the gateway it describes. logOn
 * tries three authentication paths in order: an NGS path when an athena domain is supplied, then a
 * forms path when nFactor is requested and a probe confirms forms support, then the legacy path.
 * It brackets the attempt with the fulfiller's starting, failed and finished callbacks. logOff
 * ends the session according to the protocol type, static helpers build the shared request headers
 * and spot expired-session responses, and equality compares logon point URLs in canonical form.
 */
package com.pelvaro.auth.impl;

import android.text.TextUtils;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.AuthManRequestParams;
import com.pelvaro.auth.AuthRequirementsFulfiller;
import com.pelvaro.auth.GatewayInfo;
import com.pelvaro.auth.ResourceProvider;
import com.pelvaro.auth.exceptions.AuthManException;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicHeader;

/**
 * Encapsulates information about the access to an access gateway.
 */
public class Gateway implements Serializable
{
    private static final long serialVersionUID = 2857141057885241901L;

    /**
     * The only state, set once by the constructor; every instance method reads it.
     */
    private final GatewayInfo m_gatewayInfo;

    /**
     * Returns null rather than throwing when given null, so callers must check the result; with
     * the constructor private, this is the only way to get an instance.
     */
    public static Gateway create(GatewayInfo gatewayInfo)
    {
        if(gatewayInfo == null)
        {
            return null;
        }

        return new Gateway(gatewayInfo);
    }

    private Gateway(GatewayInfo gatewayInfo)
    {
        this.m_gatewayInfo = gatewayInfo;
    }

    /**
     * Keeps this gateway's authentication and gateway types and swaps in a new logon point URL;
     * the new GatewayInfo is never null, so the result here is never null.
     */
    public Gateway createDerived(final AMUrl newLogonPointUrl) throws AuthManException
    {
        return Gateway.create( new GatewayInfo( newLogonPointUrl,
                                                m_gatewayInfo.getAuthenticationType(),
                                                m_gatewayInfo.getGatewayType() ) );
    }

    /**
     * The logon point URL acts as the gateway's identity, which is what equals compares.
     */
    public AMUrl getIdUrl()
    {
        return m_gatewayInfo.getLogonPointUrl();
    }

    public GatewayInfo getGatewayInfo()
    {
        return m_gatewayInfo;
    }

    /**
     * Only two cases return true: a 302 whose Location is exactly /vpn/index.html, or a 403
     * carrying the session-expired header; any other status, including a 302 to elsewhere, returns
     * false.
     */
    public boolean isInvalidSession(HttpResponse httpResponse)
    {
        boolean retval = false;
        int statusCode = httpResponse.getStatusLine().getStatusCode();

        if(statusCode == HttpStatus.SC_MOVED_TEMPORARILY)
        {
            //Redirect to the session expired page
            Header locationHeader = httpResponse.getFirstHeader("Location");
            // Exact, case-sensitive match, so an absolute URL or one with a query string, such as
            // /vpn/index.html?x=1, does not count.
            retval = locationHeader != null && locationHeader.getValue() != null &&
                    locationHeader.getValue().equals("/vpn/index.html");
        }
        else if(statusCode == HttpStatus.SC_FORBIDDEN)
        {
            retval = hasAgeeSessionExpiredHeader(httpResponse);
        }

        return retval;
    }

    public static boolean hasAgeeSessionExpiredHeader(HttpResponse httpResponse)
    {
        // Calling equalsIgnoreCase on the literal means a missing header yields false instead of
        // an exception; TRUE or True also match.
        return "true".equalsIgnoreCase(AuthHttpUtils.getHeaderValueOrNull(httpResponse,
                "X-Citrix-Session-Expired"));
    }

    public Header getXCitrixGatewayHeader()
    {
        return getXCitrixGatewayHeader(getIdUrl());
    }

    public static Header getXCitrixGatewayHeader(final AMUrl gatewayUrl)
    {
        // The header value is only the URL's host name, without scheme, port or path.
        return new BasicHeader("X-Citrix-Gateway", gatewayUrl.getHostName());
    }

    /**
     * The order is fixed: the gateway header first, then Accept-Language.
     */
    public static ArrayList<Header> getCommonGatewayHeadersList(AMUrl url)
    {
        final ArrayList<Header> headerList = new ArrayList<Header>();

        headerList.add(getXCitrixGatewayHeader(url));
        headerList.add(AuthHttpUtils.getAcceptLanguageHeader());

        return headerList;
    }

    public static Header[] getCommonGatewayHeaders(AMUrl url)
    {
        ArrayList<Header> headerList = getCommonGatewayHeadersList(url);

        return headerList.toArray( new Header[headerList.size()] );
    }

    public AgAuthenticationData logOn(InternalRequestParams iRequestParams,
                                      HttpRequestBase httpRequest,
                                      boolean attemptNFactorAuth)
            throws AuthManException
    {
        AuthRequirementsFulfiller auth = iRequestParams.getAuthRequirementsFulfiller();

        // The starting callback fires before any work, and the finally block runs the finished
        // callback even when an unchecked exception escapes; only AuthManException reaches the
        // failed callback.
        auth.onlineAuthStarting();
        try
        {
            try
            {
                AuthManRequestParams callerParams = iRequestParams.getCallerParams();
                String athenaDomain = null != callerParams ? callerParams.getAthenaAuthDomain() : null;

                // Both conditions are needed; an NGS gateway with no athena domain, or with null
                // caller params, falls through to the nFactor or legacy flow.
                if ((m_gatewayInfo.getGatewayType() == GatewayInfo.GatewayType.NGS)
                        && !TextUtils.isEmpty(athenaDomain))
                {
                    AGNgsAuthImpl ngsImpl = new AGNgsAuthImpl(m_gatewayInfo,
                            iRequestParams, httpRequest);

                    return ngsImpl.authenticate();
                }
                //N Factor Flow
                Utils.amLog("attemptNFactorAuth ? " + attemptNFactorAuth);
                if (attemptNFactorAuth)
                {
                    final AMUrl url404 = m_gatewayInfo.getLogonPointUrl();
                    FormsProbeResult formsProbeResult = AGFormsAuthImpl.doFormsSupportProbe(iRequestParams, url404);
                    // A successful probe that reports no forms support and a failed probe both end
                    // in the legacy logon below.
                    if (formsProbeResult.probeWasSuccessful)
                    {
                        if (formsProbeResult.supportsForms)
                        {
                            return AGFormsAuthImpl.authenticate(m_gatewayInfo,
                                    iRequestParams,
                                    auth,
                                    formsProbeResult.optionalFormsStartPath);
                        }
                    }

                    Utils.amLog("NFactor probing failed...");
                }

                Utils.amLog("Attempting legacy login...");
                return doLegacyLogon(iRequestParams, auth);
            }
            catch(AuthManException e)
            {
                // Notifies the fulfiller, then rethrows the same exception so the caller still
                // sees it; the finally block then calls onlineAuthFinished.
                auth.onlineAuthFailed(e);
                throw e;
            }

        } finally
        {
            auth.onlineAuthFinished();
        }
    }

    private AgAuthenticationData doLegacyLogon(InternalRequestParams iRequestParams,
                                               AuthRequirementsFulfiller auth) throws AuthManException
    {
        ResourceProvider resourceProvider = iRequestParams.getClientDependencies().getResourceProvider();
        final AgAuthenticationData authData = new AGLegacyAuthImpl(resourceProvider)
                                                 .authenticate(auth, m_gatewayInfo, iRequestParams);
        return authData;
    }

    public void logOff(HttpObjectResolver httpObjectResolver,
                       Header[] gwCommonHeaders,
                       GatewayProxyMode proxyMode,
                       AGAuthProtocolType authProtocolType,
                       AMUrl urlLegacyAgee,
                       ResourceProvider resourceProvider,
                       FancyCookieStore fancyCookieStore) throws AuthManException
    {
        Utils.block("Gateway.logOff");

        // Legacy sessions are ended through the logon point URL, forms sessions through the
        // separately passed urlLegacyAgee; any other protocol type raises a system error.
        switch(authProtocolType)
        {
            case Legacy:
                HttpTransaction httpTransaction = new HttpTransaction(httpObjectResolver);
                AgeeLogon ageeLogon = new AgeeLogon(httpTransaction, gwCommonHeaders,
                        m_gatewayInfo.getLogonPointUrl(), resourceProvider);

                ageeLogon.destroySession(proxyMode, fancyCookieStore);
                break;
            case Forms:
                AGFormsAuthImpl.destroySession(
                        new HttpTransaction(httpObjectResolver),
                        urlLegacyAgee,
                        gwCommonHeaders,
                        fancyCookieStore);
                break;

            default:
            {
                String message = "Unhandled AGAuthProtocolType enum: " + authProtocolType.name();
                Utils.amWarn("ERROR: %s", message);
                throw AuthManException.systemError(message);
            }
        }
    }

    @Override
    public boolean equals(Object o)
    {
        if(this == o) return true;
        // Comparing exact classes means a subclass instance never equals a plain Gateway.
        if(o == null || getClass() != o.getClass()) return false;

        Gateway gateway = (Gateway) o;

        // Only logon point URLs are compared, so gateways whose authentication or gateway types
        // differ but whose canonical URLs match are equal.
        return getIdUrl().isCanonicalFormEqual(gateway.getIdUrl());
    }

    @Override
    public int hashCode()
    {
        throw new RuntimeException("Don't use Gateway like this");
    }

    @Override
    public String toString()
    {
        // Shows only the logon point URL.
        return Utils.format("Gateway(url=%s)", m_gatewayInfo.getLogonPointUrl());
    }
}
