/*
 * Holds the settings for one outgoing Apache HTTP request (accept and content types, extra
 * headers, an auth token, timeouts, TLS key and trust managers, redirect, gateway and route
 * options) and writes the header part onto an HttpRequestBase through addHeadersToRequest. Callers
 * fill it through the constructors and setters, then call addHeadersToRequest once the request
 * object exists; the other values are only read back through getters. The auth domain and the
 * workspace forced route are static, so setting either one affects every instance in the process.
 * The header map is held by reference, so a map passed in or copied from another instance stays
 * shared with its source.
 */
package com.pelvaro.work.deliveryservices.utilities;

import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.auth.GatewayInfo;
import com.pelvaro.auth.Route;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.http.HttpUtils;
import com.pelvaro.work.util.httputilities.UserAgentHelper;

import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicHeader;

public class HttpRequestParameters
{
	/**
	 * Extra headers written onto each request by addCitrixHeaders; some constructors replace it
	 * with the caller's map, so it may be that very map.
	 */
	private Map<String, String> m_headers = new HashMap<String, String>();
	private X509TrustManager m_X509TrustManager = null;
	private String m_userAgent = null;

	private String m_accept = null;
	private String m_contentType = null;

	private String m_citrixAuthToken = null;
	/**
	 * Static, so there is one value for all instances; the Map constructor reads it to seed new
	 * header maps and setAthenaAuthDomain writes it.
	 */
	private static String m_athenaAuthDomain = null;

	private boolean m_handleRedirects = false;

	/**
	 * Connection timeout default; toString labels it connection timeout, while the next field is
	 * the socket read timeout.
	 */
	private int m_timeout = 10000;
	private int m_read_timeout = 60000;

	private boolean m_checkServerCert = false;

	private X509KeyManager m_X509KeyManager = null;

	private boolean m_bypassGateway = false;

	private GatewayInfo m_gatewayInfo = null;
	private Route m_forcedRoute = null;
	
	/**
	 * Static, so one workspace route is shared by every instance; getForcedRoute returns it only
	 * when workspace is enabled for the given context.
	 */
	private static Route m_workspaceForcedRoute = null;

	public HttpRequestParameters()
	{
	}

	/**
	 * Copies each instance field, but the header map reference is copied rather than its entries,
	 * so later addHeader or clearHeaders calls on either object are seen by both. Static fields
	 * need no copying. A null argument throws IllegalArgumentException.
	 */
	public HttpRequestParameters(HttpRequestParameters params)
	{
		if (params == null)
			throw new IllegalArgumentException();

		m_headers = params.m_headers;
		m_X509TrustManager = params.m_X509TrustManager;
		m_userAgent = params.m_userAgent;

		m_accept = params.m_accept;
		m_checkServerCert = params.m_checkServerCert;

		m_citrixAuthToken = params.m_citrixAuthToken;
		m_contentType = params.m_contentType;
		m_forcedRoute = params.m_forcedRoute;
		m_gatewayInfo = params.m_gatewayInfo;
		m_handleRedirects = params.m_handleRedirects;
		m_timeout = params.m_timeout;
		m_read_timeout = params.m_read_timeout;
		m_X509KeyManager = params.m_X509KeyManager;
		m_bypassGateway = params.m_bypassGateway;
	}
	
	public HttpRequestParameters(String accept, String contentType)
	{
		m_accept = accept;
		m_contentType = contentType;
	}
	
	/**
	 * A null map keeps the empty default map; a non-null one is used as-is and stays shared with
	 * the caller.
	 */
	public HttpRequestParameters(String accept, String contentType, Map<String, String> headers)
	{
		m_accept = accept;
		m_contentType = contentType;
		
		if (headers != null)
		{
			m_headers = headers;
		}
	}
	
	/**
	 * Unlike the other constructors, this one writes the current static auth domain into the given
	 * map, so the caller's map is changed. With a null map nothing is added, even when a domain is
	 * set.
	 */
	public HttpRequestParameters(Map<String, String> headers)
	{
		if (headers != null)
		{
			m_headers = headers;
			
			// If athena auth domain has been set, add it to the request headers
			if (!TextUtils.isEmpty(m_athenaAuthDomain))
			{
				m_headers.put("X-Citrix-Athena-Auth-Domain", m_athenaAuthDomain);
			}
		}
	}

	/**
	 * Rejects null or empty input; a content type can only be left unset through the constructors.
	 */
	public void setContentType(String contentType)
	{
		if (TextUtils.isEmpty(contentType))
			throw new IllegalArgumentException();

		m_contentType = contentType;
	}

	public void setAcceptType(String accept)
	{
		if (TextUtils.isEmpty(accept))
			throw new IllegalArgumentException();

		m_accept = accept;
	}

	public String getAcceptType()
	{
		return !TextUtils.isEmpty(m_accept) ? m_accept : "*/*";
	}

	public String getContentType()
	{
		return m_contentType;
	}
	
	public synchronized void addHeaders(Map<String, String> headers)
	{
		
		if (headers != null)
		{
			for (Map.Entry<String, String> entry : headers.entrySet())
			{
				m_headers.put(entry.getKey(), entry.getValue());
			}
		}
	}
	
	public synchronized void addHeader(String headerKey, String headerValue)
	{
		m_headers.put(headerKey, headerValue);
	}
	
	public synchronized void clearHeaders()
	{
		m_headers.clear();
	}

	/**
	 * Order matters: common headers go first, then the map entries and the token, and setHeader
	 * replaces same-named headers. So a map entry named Accept overrides getAcceptType, and a
	 * token overrides any Authorization entry in the map. Synchronized against the other
	 * synchronized header methods while the map is iterated.
	 */
	public synchronized void addHeadersToRequest(HttpRequestBase httpRequest)
	{
		// adds the common headers (accept, content type, language) to the request object
		addCommonHeaders(httpRequest);
		// adds header information to request object for Citrix-specific headers
		addCitrixHeaders(httpRequest);
	}
	
	private void addCommonHeaders(HttpRequestBase httpRequest)
	{
		httpRequest.setHeader(new BasicHeader("Accept", getAcceptType()));

		String contentType = getContentType();
		// A null or empty content type leaves any Content-Type header already on the request
		// untouched.
		if (!TextUtils.isEmpty(contentType))
			httpRequest.setHeader(new BasicHeader("Content-Type", contentType));

		httpRequest.setHeader(new BasicHeader("Accept-Language", HttpUtils.getAcceptLanguage()));
	}
	
	/*
	 * Adds header info to httpRequest object for Citrix-specific headers. 
	 */
	private void addCitrixHeaders(HttpRequestBase httpRequest)
	{
		// Now add headers from hash 
		for (Map.Entry<String, String> entry : m_headers.entrySet())
		{
			httpRequest.setHeader(entry.getKey(), entry.getValue());
		}
		
		String authToken = getCitrixAuthToken();
		if (!TextUtils.isEmpty(authToken))
		{
			// With token abc the request gets the header Authorization: CitrixAuth abc.
			String authTokenHeader = "CitrixAuth" + " " + authToken;
			httpRequest.setHeader("Authorization", authTokenHeader);
		}
	}

	public String getCitrixAuthToken()
	{
		return m_citrixAuthToken;
	}

	public void setToken(String citrixAuthToken)
	{
		m_citrixAuthToken = citrixAuthToken;
	}

	public String getAthenaAuthDomain()
	{
		return m_athenaAuthDomain;
	}

	/**
	 * Updates the static domain for all instances but the header only in this instance's map; a
	 * null or empty domain removes the header. Other instances' maps keep whatever they already
	 * hold.
	 */
	public void setAthenaAuthDomain(String athenaAuthDomain)
	{
		m_athenaAuthDomain = athenaAuthDomain;
		
		if (!TextUtils.isEmpty(athenaAuthDomain))
		{
			m_headers.put("X-Citrix-Athena-Auth-Domain", athenaAuthDomain);
		}
		else
		{
			m_headers.remove("X-Citrix-Athena-Auth-Domain");
		}
	}

	public boolean isRedirectionEnabled()
	{
		return m_handleRedirects;
	}

	public void setRedirection(boolean allowRedirects)
	{
		m_handleRedirects = allowRedirects;
	}

	public int getTimeout()
	{
		return m_timeout;
	}
	
	public int getReadTimeout() {
		return m_read_timeout;
	}

	public void setTimeout(int timeout)
	{
		m_timeout = timeout;
	}
	
	public void setReadTimeout(int readTimeout) {
		m_read_timeout = readTimeout;
	}

	public boolean isCheckServerCert()
	{
		return m_checkServerCert;
	}

	public void setCheckServerCert(boolean checkCert)
	{
		m_checkServerCert = checkCert;
	}

	public X509KeyManager getKeyManager()
	{
		return m_X509KeyManager;
	}

	public void setKeyManager(X509KeyManager keyManager)
	{
		m_X509KeyManager = keyManager;
	}

	public X509TrustManager getTrustManager()
	{
		return m_X509TrustManager;
	}

	public void setTrustManager(X509TrustManager trustManager)
	{
		m_X509TrustManager = trustManager;
	}

	public String getUserAgent()
	{
		// Fetched on first use and cached; setUserAgent(null) makes the next call fetch it again.
		if (m_userAgent == null)
		{
			m_userAgent = UserAgentHelper.getUserAgentString();
		}

		return m_userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		m_userAgent = userAgent;
	}

	/**
	 * A null context or disabled workspace selects the per-instance route, otherwise the shared
	 * static one. Example: with workspace enabled, a route set through one instance is returned by
	 * every other instance.
	 */
	public Route getForcedRoute(Context context)
	{
		boolean isWorkSpaceEnabled = ((context != null) && WorkUtils.isWorkspaceEnabled(context));
		
		return (isWorkSpaceEnabled) ? m_workspaceForcedRoute : m_forcedRoute;
	}
	
	/**
	 * Writes the same slot getForcedRoute reads for that context, so a later read only sees this
	 * route when its context gives the same workspace state.
	 */
	public void setForcedRoute(Context context, Route route)
	{
		boolean isWorkSpaceEnabled = ((context != null) && WorkUtils.isWorkspaceEnabled(context));
		
		if (isWorkSpaceEnabled)
		{
			m_workspaceForcedRoute = route;
		}
		else 
		{
			m_forcedRoute = route;
		}
	}

	public GatewayInfo getGatewayInfo()
	{
		return m_gatewayInfo;
	}

	public void setGatewayInfo(GatewayInfo gatewayInfo)
	{
		m_gatewayInfo = gatewayInfo;
	}

	public boolean getBypassGateway()
	{
		return m_bypassGateway;
	}
	
	public void setBypassGateway(boolean bypassGateway)
	{
		m_bypassGateway = bypassGateway;
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("connection timeout = ");
		builder.append(m_timeout);
		builder.append(", socket read timeout = ");
		builder.append(m_read_timeout);
		builder.append(", allow redirects = ");
		builder.append(m_handleRedirects);
		
		builder.append(", content type = ");
		builder.append(m_contentType);
		builder.append(", accept = ");
		builder.append(m_accept);
		builder.append(", Auth Token = ");
		// Reports only whether a token exists, never its value.
		builder.append(m_citrixAuthToken != null ? "present" : "empty");
		builder.append(", Athena Auth Domain = ");
		builder.append(m_athenaAuthDomain);
		
		builder.append(", Check server cert = ");
		builder.append(m_checkServerCert);
		builder.append(", user agent = ");
		builder.append(m_userAgent);
		builder.append(", Route = ");
		builder.append(m_forcedRoute != null ? m_forcedRoute : "null");
		builder.append(", Workspace Route = ");		
		builder.append(m_workspaceForcedRoute != null ? m_workspaceForcedRoute : "null");
		
		builder.append(", Gateway Info = ");
		builder.append(m_gatewayInfo != null ? m_gatewayInfo : "null");
		builder.append(", Baypass Gateway = ");
		builder.append(m_bypassGateway);
		
		builder.append(", Key Manager = ");
		builder.append(m_X509KeyManager);
		builder.append(", Trust Manager = ");
		builder.append(m_X509TrustManager);
		
		builder.append(", Headers = ");
		
		// Appends each header key and value in full, each pair preceded by a comma.
		for (String key : m_headers.keySet())
		{
			builder.append(", ");
			builder.append(key);
			builder.append(" = ");
			builder.append(m_headers.get(key));	
		}

		return builder.toString();
	}
	
	/**
	 * Returns the live map, not a copy, so caller changes reach the next addHeadersToRequest.
	 */
	public Map<String, String> getHeaders()
	{
		return m_headers;
	}
}
