/*
 * Runs a two-step logon against a gateway to obtain an NSC_AAAC session cookie and details about
 * the session. authenticate sends the request to /cgi/login and expects a 302 redirect. It pulls
 * the cookie into an AgAuthenticationData, then doPostLogon follows the Location redirect. There
 * the redirect's query string sets the proxy mode and VPN flag, another 302 is required, and the
 * response body and a VPN configuration file location are stored. While this runs, the forced
 * route on the shared caller params is swapped for a direct route and restored afterwards.
 */
package com.pelvaro.auth.impl;

import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.GatewayInfo;
import com.pelvaro.auth.Route;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.vpn.service.CitrixVpnServiceWrapper;

import java.io.IOException;
import java.net.HttpCookie;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;

/**
 * This class is responsible for acquiring a session cookie (NSC_AAAC) from NGS.
 */
public class AGNgsAuthImpl {
    
    private GatewayInfo gatewayInfo;
    private InternalRequestParams requestParams;
    /**
     * Template request; authenticate works on a clone of it, so the URI changes never touch this
     * stored instance.
     */
    private HttpRequestBase request;
	
    /**
	 * Instantiates a new AG NGS auth impl.
	 *
	 * @param gatewayInfo the gateway info
	 * @param requestParams the request params
	 * @param ngsHttpBase the ngs http base
	 */
	AGNgsAuthImpl(GatewayInfo gatewayInfo, InternalRequestParams requestParams, HttpRequestBase ngsHttpBase) {
		this.gatewayInfo = gatewayInfo;
		this.requestParams = requestParams;
        // Without a supplied request base, a POST to the logon point URL becomes the template.
        if (ngsHttpBase != null) {
        	this.request = ngsHttpBase;
        } else {
        	this.request = new HttpPost(gatewayInfo.getLogonPointUrl().toURI());
        }
	}
	
	/**
	 * Gets the authentication data.
	 *
	 * @return the authentication data
	 * @throws AuthManException the auth man exception
	 */
	public AgAuthenticationData authenticate() throws AuthManException {
		// Saved before the try so the finally block can put it back even when a step throws.
		Route originalRoute = requestParams.getCallerParams().getForcedRoute();
		try {
			// Talk to the gateway directly; the original route is restored afterwards
			requestParams.getCallerParams().setForcedRoute(Route.direct());
			
    		// Work on a clone of the request base
	    	HttpRequestBase httpRequestBase = (HttpRequestBase)request.clone();

	    	AMUrl logonUrl = gatewayInfo.getLogonPointUrl();
	    	// Both URLs are built from the logon point with host-relative paths; the root one is
	    	// recorded as the session gateway in the result.
	    	AMUrl setClientUrl = AuthHttpUtils.constructUrlFromHostRelativePath(logonUrl, "/cgi/login");
	    	AMUrl logonFormUrl = AuthHttpUtils.constructUrlFromHostRelativePath(logonUrl, "/");
	    	
	    	httpRequestBase.setURI(setClientUrl.toURI());
	    	
	    	HttpResponse response = new AuthManRequestImpl(httpRequestBase, requestParams).execute();

	    	StatusLine statusLine = response.getStatusLine();
	        
	        int statusCode = statusLine.getStatusCode();
	        // Only a 302 counts as success here; any other status, including 200, ends in a
	        // protocol error.
	        if (statusCode == HttpStatus.SC_MOVED_TEMPORARILY) {
	        	AgAuthenticationData authData = extractAgAuthData(response, logonFormUrl);
	        	return doPostLogon(httpRequestBase, response, logonUrl, authData);
	        } else {
	        	Utils.amWarn("Unexpected status code returned from NGS.  Status code = %d, reason = '%s'", statusCode, statusLine.getReasonPhrase());
	        	throw AuthManException.protocolError("Unexpected status code returned from NGS.  Status code = %d, reason = '%s'", statusCode, statusLine.getReasonPhrase());
	        }
		} catch (CloneNotSupportedException e) {
			Utils.amWarn("HttpRequestBase clone not supported.");
			throw AuthManException.systemError(e, "Failed to clone HttpRequest.");
		}  finally {
			// Runs on success and on every exception, so callers never see the direct route left
			// in place.
			requestParams.getCallerParams().setForcedRoute(originalRoute);
		}
	}

	/**
	 * Fills fixed defaults plus the cookie; the proxy mode set here is later overwritten by
	 * doPostLogon from the redirect's query string.
	 */
	private AgAuthenticationData extractAgAuthData(HttpResponse httpResult, AMUrl sessionGateway) throws AuthManException {
		AgAuthenticationData toReturn = new AgAuthenticationData();
		
		toReturn.m_agProtocolType = AGAuthProtocolType.Legacy;
		toReturn.m_formsLogoffUrl = null;
		toReturn.m_proxyMode = GatewayProxyMode.ENTCVPN;
		toReturn.m_sessionGateway = sessionGateway;

		HttpCookie requestAuthCookie = AuthHttpUtils.tryExtractCookieFromResponseHeaders("NSC_AAAC", httpResult.getAllHeaders());

		// The cookie is rejected when it is absent, has an empty value, or does not pass the
		// session-cookie check.
		if (requestAuthCookie == null || TextUtils.isEmpty(requestAuthCookie.getValue()) || !AuthHttpUtils.isSessionCookie(requestAuthCookie)) {
			Utils.amWarn("Failed to get AAAC cookie from NGS.");
			throw AuthManException.protocolError("The gateway response did not contain an expected cookie (%s)", "NSC_AAAC");
		}
 
		toReturn.m_sessionCookies = AuthHttpUtils.cookieToHeaderValue(requestAuthCookie);
		
		return toReturn;
	}

	private AgAuthenticationData doPostLogon(HttpRequestBase httpRequestBase, HttpResponse response, AMUrl logonUrl, AgAuthenticationData ngsAuthData) throws AuthManException {
		// The Location header is resolved against the logon URL, and its query string alone
		// decides the session type before the redirect is followed.
		AMUrl redirectLocation = AuthHttpUtils.constructUrlFromHostRelativePath(logonUrl, response.getFirstHeader("Location").getValue());
		SessionType sessionType = determineSessionType(redirectLocation.getQueryString());
		ngsAuthData.m_proxyMode = sessionType.proxyMode;
		ngsAuthData.m_vpnCapable = sessionType.fullVPN;
		
		httpRequestBase.setURI(redirectLocation.toURI());
		HttpResponse authManResult = new AuthManRequestImpl(httpRequestBase, requestParams).execute();
	
		StatusLine statusLine = authManResult.getStatusLine();
		
		int statusCode = statusLine.getStatusCode();
		// Checked before the 302 test so a 480 surfaces as an out-of-licenses error instead of a
		// generic protocol error.
		throwIfNoLicenses(statusCode);
		
        if (statusCode != HttpStatus.SC_MOVED_TEMPORARILY) {
        	Utils.amWarn("Unexpected status code returned from NGS setclient.  Status code = %d, reason = '%s'", statusCode, statusLine.getReasonPhrase());
        	throw AuthManException.protocolError("Unexpected status code returned from NGS setclient.  Status code = %d, reason = '%s'", statusCode, statusLine.getReasonPhrase());
        }
       
        HttpEntity respEntity = authManResult.getEntity();
        String setClientBodyText = null;
        try {
        	// The whole body is kept as the legacy set-client response in the result.
        	setClientBodyText = EntityUtils.toString(respEntity);
        } catch (IOException e) {
        	Utils.amWarn("Failed to read response from setclient call.");
        	throw AuthManException.protocolError("Failed to read response from setclient call.");
        }
        ngsAuthData.m_legacySetClientResponseBody = setClientBodyText;
    	
		Context context = requestParams.getContext();

		// If hashing fails it is only logged, and the config lookup still runs with this fallback
		// value.
		String identifierHash = "undefined";
		try {
			identifierHash = VpnSupportImpl.getVpnFileIdentifierHash(redirectLocation, null);
		} catch (Exception e) {
			Utils.amWarn("Failed generate hash for the vpn config.", e);
		}
		
		try {
			// Unlike the hash step, an IOException here aborts the logon.
			ngsAuthData.m_vpnConfigFileLocation = CitrixVpnServiceWrapper.getNgsDefaultConfigurationFile(context, redirectLocation.getHostName(), identifierHash);
		} catch (IOException e) {
			throw AuthManException.systemError(e, "Failed to get default NGS VPN config");
		}
	
		return ngsAuthData;
	}

	private void throwIfNoLicenses(int statusCode) throws AuthManException {
		// The gateway answers 480 when it has no licenses left
		if (480 == statusCode) {
			throw AuthManException.outOfLicenses();
		}
	}

	/**
	 * Compares the whole query string, lowercased with the US locale, against three values. For
	 * example, "ANDR" becomes "andr" and gives ENTCVPN with fullVPN true, while "wica" gives SG
	 * with fullVPN left false. A string with extra parameters, such as "andr&x=1", matches none
	 * and throws.
	 */
	private SessionType determineSessionType(String queryString) throws AuthManException {
		String lowerQueryString = queryString.toLowerCase(Locale.US);
		SessionType toReturn = new SessionType();
		if ("wica".equals(lowerQueryString)) {
			toReturn.proxyMode = GatewayProxyMode.SG;
		} else if ("cvpn".equals(lowerQueryString)) {
			toReturn.proxyMode = GatewayProxyMode.ENTCVPN;
		} else if ("andr".equals(lowerQueryString)) {
			toReturn.proxyMode = GatewayProxyMode.ENTCVPN;
			toReturn.fullVPN = true;
		} else {
			Utils.amWarn("Received an unexpected clientType from NGS: '%s'.", queryString);
			throw AuthManException.protocolError("Received an unexpected clientType from the gateway: '%s'. This may indicate the gateway is not configured correctly.", queryString);
		}
		
		return toReturn;
	}
	
	/**
	 * A type to store information about the connection type returned from the gateway.
	 */
	private class SessionType {
		/**
		 * Left at the defaults null and false until determineSessionType sets them; only the
		 * "andr" case sets fullVPN.
		 */
		GatewayProxyMode proxyMode;
		boolean fullVPN;
	}
}
