package com.pelvaro.auth.impl;

import android.text.TextUtils;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.GatewayInfo;
import com.pelvaro.auth.GatewayInfo.AuthenticationType;
import com.pelvaro.auth.GatewayInfo.GatewayType;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.FormatException;

import java.net.HttpCookie;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Probes a URL to decide whether it is a gateway and, if it is, its gateway type and
 * authentication type. Each probe uses a fresh uncached client and a new empty cookie store, so no
 * earlier cookies reach the gateway.
 */
public class ServerProbe {
	private AMUrl m_url;
	private InternalRequestParams m_requestParams;
	private GatewayType m_gatewayType = GatewayType.Unknown;
	private GatewayInfo m_gatewayInfo;
	
	public ServerProbe(InternalRequestParams requestParams, String url) 
		throws AuthManException {
		m_requestParams = requestParams; 
		
		// If url specifies the HTTP protocol, use it, otherwise use HTTPS.
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			url = "https://" + url;
		}
		m_url = new AMUrl(url);
	}
	
	/**
	 * Returns null when the discovery probe does not identify a gateway, since m_gatewayInfo is
	 * only set by probeGatewayDetails.
	 */
	public GatewayInfo detectGateway() throws AuthManException {
		boolean isGateway = probeForGateway();
		if (isGateway) {
			probeGatewayDetails(); 
		}
		return m_gatewayInfo;
	}
	
	
	private boolean probeForGateway() throws AuthManException {
		Utils.block("probeForGateway");
		boolean isGateway = false;
		HttpResponse httpResponse = null;
		try {
			// Attempting unauthenticated access to the discovery path. A gateway should answer
			// with a 403 status code and a session expired header.
			AMUrl url = AuthHttpUtils.constructUrlFromHostRelativePath(m_url, "/AGServices/discover");
			
			HttpGet getRequest = createGatewayGetRequest(url);
			HttpClientWrapper httpClient = getHttpClientForProbing();
			httpResponse = httpClient.executeRequest(getRequest, getHttpContextForProbing(),
				"During probeForGateway");
			
			int httpStatus = httpResponse.getStatusLine().getStatusCode();
			Utils.msg("httpStatus: %s", httpStatus);
			
			httpResponse.getEntity(); 
			
			isGateway = doesDiscoveryProbeResponseIndicateGateway(httpResponse);
		} finally {
			// Runs on success and on exception, so the connection is released whatever the probe
			// outcome.
			AuthHttpUtils.consumeResponse(httpResponse);
		}
		return isGateway;
	}

	/**
	 * Both conditions are required: a 403 without the session expired header, or the header on any
	 * other status, is not a gateway.
	 */
	private static boolean doesDiscoveryProbeResponseIndicateGateway(HttpResponse httpResponse) {
		int httpStatus = httpResponse.getStatusLine().getStatusCode();
		Utils.msg("httpStatus: %s", httpStatus);
		
		if (httpStatus != HttpStatus.SC_FORBIDDEN) {
			Utils.msg("Not a gateway (incorrect status)");
			return false;
		}
		
		if (!Gateway.hasAgeeSessionExpiredHeader(httpResponse)) {
			Utils.msg("Not a gateway (session expired header not present)");
			return false;
		}
		
		Utils.msg("Got gateway response (403 with session expired header)");
		return true;
	}

	
	// After verifying that we are talking to a gateway, determine the authentication type it uses
	// from its landing page response.
	private AuthenticationType getGatewayAuthType() throws AuthManException {
		// The URL for the gateway landing page (/vpn/index.html).
		Utils.block("getGatewayAuthType");
		
		// Relies on m_gatewayType already being set, because the NGS check below reads it;
		// probeGatewayDetails keeps that order.
		AMUrl landingPageUrl = AuthHttpUtils.constructUrlFromHostRelativePath(m_url, "/vpn/index.html");
		Utils.msg("Accessing index URL at '%s'", landingPageUrl);
		
		HttpGet getRequest = createGatewayGetRequest(landingPageUrl);
		HttpClientWrapper httpClient = getHttpClientForProbing();
		HttpContext httpContext = getHttpContextForProbing();
		
		HttpResponse httpLandingPageResponse = null;
		try { // stream is obtained from httpResponse and can be closed in finally block
			httpLandingPageResponse = httpClient.executeRequest(getRequest, httpContext,
				"During getGatewayAuthType");
			
			int httpStatus = httpLandingPageResponse.getStatusLine().getStatusCode();
			
			boolean isCertBasedGateway = false;
			// The cookie checks apply only to a 302 answer; any other status goes straight to the
			// 200 check.
			if (httpStatus == HttpStatus.SC_MOVED_TEMPORARILY) {
				HttpCookie nsc_aaac = AuthHttpUtils.tryExtractCookieFromResponse("NSC_AAAC", httpLandingPageResponse);
				if (nsc_aaac != null && !nsc_aaac.hasExpired()) {
				    // If a NSC_AAAC cookie has been set, then we may be re-activating an expired
				    // gateway session. The authentication type is decided by whether a key manager
				    // is available, and the web session is logged out before proceeding.
					boolean isCertBased = (httpClient.getKeyManager() != null);
					AMUrl logoutUrl = AuthHttpUtils.constructUrlFromHostRelativePath(m_url, "/cgi/logout");
					HttpGet logoutGetRequest = createGatewayGetRequest(logoutUrl);
					// Only the response held last is consumed in the finally block, so the current
					// one must be consumed before the variable is reassigned.
					AuthHttpUtils.consumeResponse(httpLandingPageResponse);
					httpLandingPageResponse = httpClient.executeRequest(logoutGetRequest, httpContext,
							"During getGatewayAuthType");
					// The logout response is not inspected.
					return (isCertBased ? AuthenticationType.CERT : AuthenticationType.NONE);
				}

				HttpCookie nsc_cert = AuthHttpUtils.tryExtractCookieFromResponse("NSC_CERT", httpLandingPageResponse);
				if (nsc_cert != null && !nsc_cert.hasExpired()) {
					// The gateway may authenticate by a combination of certificate and local credentials.
					// Follow the redirect to obtain the local authentication type.

					String landingPageRedirectUrlPath = AuthHttpUtils.getHeaderValueOrThrow(httpLandingPageResponse, "Location");
					// The Location value is resolved against the probed host as a host-relative
					// path.
					final AMUrl landingPageRedirectUrl = AuthHttpUtils.constructUrlFromHostRelativePath(m_url, landingPageRedirectUrlPath);

					Utils.msg("Accessing redirect index URL at '%s'", landingPageRedirectUrl);
					
					HttpGet redirectGetRequest = createGatewayGetRequest(landingPageRedirectUrl); 
					
					AuthHttpUtils.consumeResponse(httpLandingPageResponse);
					httpLandingPageResponse = httpClient.executeRequest(redirectGetRequest, httpContext,
						"During getGatewayPasswordCount");
					// From here on the status and body come from the redirect target, so the 200
					// check and cookie parsing below apply to it.
					httpStatus = httpLandingPageResponse.getStatusLine().getStatusCode();
					isCertBasedGateway = true;
				}

				// Checked after any NSC_CERT redirect, so a redirecting NGS gateway yields DOMAIN
				// even when a certificate cookie was present. A 302 from a non-NGS gateway with
				// neither cookie fails the 200 check.
				if (m_gatewayType == GatewayType.NGS) {
					// A redirecting NGS gateway is treated as domain authentication.
					return AuthenticationType.DOMAIN;
				}
			}
			
			if (httpStatus != HttpStatus.SC_OK) {
				throw AuthManException.protocolError("Unexpected HTTP status (%d) received from URL '%s'",
					httpStatus, landingPageUrl);
			}
			
			// Check for a gateway auth type header / meta tag specifying the gateway auth type.
			AuthenticationType gwAuthType = getSelfDeclaredAuthType(httpLandingPageResponse);
			if (gwAuthType != null) {
				Utils.amLog("getGatewayAuthType returning gateway type from self declared auth header: " + gwAuthType);
				return gwAuthType;
			}
			
			// Determine authentication type based on whether there are any password cookies.
			if (AuthHttpUtils.isSetCookieHeaderInResponse(httpLandingPageResponse)) {
				// A password count cookie is set. Get the count value.
				HttpCookie pwcountCookie = AuthHttpUtils.extractCookieFromResponse("pwcount",
					httpLandingPageResponse);
				// pwcount "0" maps to one password and "2" to two. Any other value, or "2" on a
				// certificate gateway, ends in the protocol error below.
				if ("0".equals(pwcountCookie.getValue())) {
					// One password
					Utils.msg("Password count is 1"); 
					
					return (isCertBasedGateway ? AuthenticationType.CERT_AND_DOMAIN : AuthenticationType.DOMAIN);
				}
				else if ("2".equals(pwcountCookie.getValue()) && !isCertBasedGateway) {
					// Two passwords.
					Utils.msg("Password count is 2"); 

					return AuthenticationType.DOMAIN_AND_RSA;
				}
				
				throw AuthManException.protocolError("Unexpected cookie value received (%s=%s) clientCertAuth=%s",
						pwcountCookie.getName(), pwcountCookie.getValue(), isCertBasedGateway);
			}

			// No Set-Cookie header at all is treated as one password.
			return (isCertBasedGateway ? AuthenticationType.CERT_AND_DOMAIN : AuthenticationType.DOMAIN);
		} 
		finally {
			AuthHttpUtils.consumeResponse(httpLandingPageResponse);
		}
	}

	/**
	 * Returns null when no usable value is found, including an unparsable one. An unreadable body
	 * still lets the HTTP header be checked.
	 */
	private static AuthenticationType getSelfDeclaredAuthType(HttpResponse httpLandingPageResponse) {
		String responseBodyAsString = null;
		try {
			responseBodyAsString = AuthHttpUtils.getResponseBodyAsUtf8String(httpLandingPageResponse);
		} catch (AuthManException imex) {
			responseBodyAsString = null;
		}
		
		String gwAuthTypeFromHeaderOrMetaHeader = AuthHttpUtils.getHeaderOrMetaHeader(httpLandingPageResponse, responseBodyAsString, 
			"X-Citrix-AM-GatewayAuthType");
		
		if (gwAuthTypeFromHeaderOrMetaHeader != null && gwAuthTypeFromHeaderOrMetaHeader.length() > 0) {
			try {
				return AGLegacyAuthImpl.ParseValidateSelfDeclaredAuthType(gwAuthTypeFromHeaderOrMetaHeader);
			}
			catch (FormatException fex) {
				// An invalid self declared auth type is treated as absent.
			}
		}
		
		return null;
	}

	private void probeGatewayDetails() throws AuthManException {
		Utils.block("probeGatewayDetails");
		
		// Must come before getGatewayAuthType, which reads m_gatewayType.
		m_gatewayType = probeGatewayType();
		m_gatewayInfo = new GatewayInfo(AuthHttpUtils.constructUrlFromHostRelativePath(m_url, "/"),
			getGatewayAuthType(), m_gatewayType);
	}
	

	/**
	 * 404 maps to NotConfigured, and 401 with a non-empty WWW-Authenticate challenge maps to NGS.
	 * Every other status, including 200 or a 401 with no challenge, maps to NSG.
	 */
	private GatewayType probeGatewayType() throws AuthManException {
		Utils.block("probeGatewayType");
		boolean isNGS = false;
		HttpResponse httpResponse = null;
		try {
			AMUrl url = AuthHttpUtils.constructUrlFromHostRelativePath(m_url, "/cgi/login?probe");
			
			HttpGet getRequest = createGatewayGetRequest(url);
			HttpClientWrapper httpClient = getHttpClientForProbing();
			httpResponse = httpClient.executeRequest(getRequest, getHttpContextForProbing(),
				"During probeGatewayType");
			
			int httpStatus = httpResponse.getStatusLine().getStatusCode();
			Utils.msg("httpStatus: %s", httpStatus);
			
			httpResponse.getEntity(); 
			
			Header authLength = httpResponse.getFirstHeader("WWW-Authenticate");
			String challenge = (authLength != null) ? authLength.getValue() : "" ;  
			
			if (httpStatus == HttpStatus.SC_NOT_FOUND) {
				return GatewayType.NotConfigured;
			} 
			if (httpStatus == HttpStatus.SC_UNAUTHORIZED && !TextUtils.isEmpty(challenge)) {
				isNGS = true;
			} 
			
			return (isNGS) ? GatewayType.NGS : GatewayType.NSG;
		} finally {
			AuthHttpUtils.consumeResponse(httpResponse);
		}
	}
	
	
	private HttpClientWrapper getHttpClientForProbing() throws AuthManException {
		return m_requestParams.getFreshUncachedHttpClient(m_url);
	}	
	
	
	private HttpContext getHttpContextForProbing() {
		// A new cookie store per call keeps cookies out of the shared store. getGatewayAuthType
		// reuses one context so cookies carry across its landing, logout and redirect requests.
		HttpContext context = new BasicHttpContext();
		context.setAttribute("http.cookie-store", new BasicCookieStore());
		return context;
	}
	
	private HttpGet createGatewayGetRequest(AMUrl url) {
		HttpGet getRequest = new HttpGet(url.toURI());
		// Every probe request carries the gateway header built for its URL.
		getRequest.addHeader(Gateway.getXCitrixGatewayHeader(url));
		return getRequest;
	}

}
