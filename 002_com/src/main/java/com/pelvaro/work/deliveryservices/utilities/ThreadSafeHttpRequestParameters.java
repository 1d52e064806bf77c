/*
 * Wraps another HttpRequestParameters and forwards almost every getter and setter to it, so
 * header, token, timeout and TLS changes made through either object are seen by both. Only the
 * forced route is held here: it is resolved once in the constructor by asking the wrapped object
 * with the given context, and later reads and writes stay local. The state inherited through
 * super() stays at its defaults and is not read by the overridden methods. A request can thus keep
 * a route that neither a later workspace switch nor other holders of the wrapped object can
 * change.
 */
package com.pelvaro.work.deliveryservices.utilities;

import android.content.Context;

import com.pelvaro.auth.GatewayInfo;
import com.pelvaro.auth.Route;

import java.util.Map;

import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.methods.HttpRequestBase;

// Delegates to a wrapped HttpRequestParameters object, but keeps its own
// forced route, captured when this object is created.

public class ThreadSafeHttpRequestParameters extends HttpRequestParameters
{
    /**
     * The wrapped object; every overridden method except the forced route pair and toString simply
     * forwards to it.
     */
    private HttpRequestParameters parameters = null;
    /**
     * Captured at construction and may be null if the wrapped object had no route for that
     * context.
     */
    private Route forcedRoute = null;
    
    /**
     * A null parameters argument throws NullPointerException at the getForcedRoute call. The
     * context decides whether the workspace or the per-instance route is captured; later changes
     * to workspace state are not reflected.
     */
    public ThreadSafeHttpRequestParameters(Context context, HttpRequestParameters parameters) {
    	super();
        this.parameters = parameters;
        this.forcedRoute = parameters.getForcedRoute(context);
    }
    
	public void setContentType(String contentType)
	{
		parameters.setContentType(contentType);
	}

	public void setAcceptType(String accept)
	{
		parameters.setAcceptType(accept);
	}
	
	public String getAcceptType()
	{
		return parameters.getAcceptType();
	}
	
	public String getContentType()
	{
		return parameters.getContentType();
	}
	
	public synchronized void addHeaders(Map<String, String> headers)
	{
		parameters.addHeaders(headers);
	}
	
	public synchronized void addHeader(String headerKey, String headerValue)
	{
		parameters.addHeader(headerKey, headerValue);
	}
	
	public synchronized void clearHeaders()
	{
		parameters.clearHeaders();
	}

	/**
	 * Takes this wrapper's lock, then the wrapped object's lock inside its own
	 * addHeadersToRequest, so code using the wrapped object directly is still serialized against
	 * this call.
	 */
	public synchronized void addHeadersToRequest(HttpRequestBase httpRequest)
	{
		parameters.addHeadersToRequest(httpRequest);
	}

	public String getCitrixAuthToken()
	{
		return parameters.getCitrixAuthToken();
	}

	public void setToken(String citrixAuthToken)
	{
		parameters.setToken(citrixAuthToken);
	}

	public String getAthenaAuthDomain()
	{
		return parameters.getAthenaAuthDomain();
	}

	public void setAthenaAuthDomain(String athenaAuthDomain)
	{
		// Also changes the static domain seen by every HttpRequestParameters instance, because the
		// wrapped setter writes that static field.
		parameters.setAthenaAuthDomain(athenaAuthDomain);
	}

	public boolean isRedirectionEnabled()
	{
		return parameters.isRedirectionEnabled();
	}

	public void setRedirection(boolean allowRedirects)
	{
		parameters.setRedirection(allowRedirects);
	}
	
	public int getTimeout()
	{
		return parameters.getTimeout();
	}

	public void setTimeout(int timeout)
	{
		parameters.setTimeout(timeout);
	}

	public boolean isCheckServerCert()
	{
		return parameters.isCheckServerCert();
	}

	public void setCheckServerCert(boolean checkCert)
	{
		parameters.setCheckServerCert(checkCert);
	}

	public X509KeyManager getKeyManager()
	{
		return parameters.getKeyManager();
	}

	public void setKeyManager(X509KeyManager keyManager)
	{
		parameters.setKeyManager(keyManager);
	}

	public X509TrustManager getTrustManager()
	{
		return parameters.getTrustManager();
	}

	public void setTrustManager(X509TrustManager trustManager)
	{
		parameters.setTrustManager(trustManager);
	}
	
	public String getUserAgent()
	{
		return parameters.getUserAgent();
	}

	public void setUserAgent(String userAgent)
	{
		parameters.setUserAgent(userAgent);
	}
	
	public Route getForcedRoute(Context context)
	{
		// This class always returns the forced route that was
		// set when this object was created.
		return this.forcedRoute;
	}
	
	public void setForcedRoute(Context context, Route route)
	{
		// This class always sets the forced route in itself and 
		// doesn't propagate the change up to the HttpRequestParameters
		// object that created it.
		this.forcedRoute = route;
	}

	public GatewayInfo getGatewayInfo()
	{
		return parameters.getGatewayInfo();
	}

	public void setGatewayInfo(GatewayInfo gatewayInfo)
	{
		parameters.setGatewayInfo(gatewayInfo);
	}

	public boolean getBypassGateway()
	{
		return parameters.getBypassGateway();
	}
	
	public void setBypassGateway(boolean bypassGateway)
	{
		parameters.setBypassGateway(bypassGateway);
	}

	@Override
	public String toString()
	{
		String returnString =  parameters.toString();
		// Appends the captured route so logs show it next to the wrapped object's Route and
		// Workspace Route values, which may differ from it.
		returnString += ", Overrode ForcedRoute to " + forcedRoute;
		return returnString;
	}
	
	/**
	 * The wrapped object's live map, so edits made through it affect that object and any other
	 * object sharing the map.
	 */
	public Map<String, String> getHeaders() {
		return parameters.getHeaders();
	}
}
