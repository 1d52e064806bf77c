/*
 * Wraps an Apache HttpClient together with the KeyManager it was created with, and forwards every
 * HttpClient method unchanged to the wrapped client. The static executeRequest asks an
 * HttpObjectResolver for a client and a context for the same request, then hands off to the
 * instance executeRequest. That method runs the request and turns failures into AuthManException.
 * An IOException becomes a network I/O error that records whether a KeyManager was supplied. A
 * status that AuthHttpUtils classifies as a proxy error has its response consumed and is thrown as
 * a proxy error. Every other response, whatever its status, is returned unconsumed to the caller.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.exceptions.AuthManException;

import java.io.IOException;

import javax.net.ssl.KeyManager;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public class HttpClientWrapper implements HttpClient {

	/**
	 * Target of every delegated HttpClient call; set once in the constructor and never replaced.
	 */
	private final HttpClient m_client;
	/**
	 * KeyManager the wrapped client was built with; it may be null, and this class only uses
	 * whether it is null, when reporting I/O errors.
	 */
	private final KeyManager m_keyManager;

	public HttpClientWrapper(HttpClient originalClient, KeyManager keyManager) {
		m_client = originalClient;
		m_keyManager = keyManager;

	}

	public HttpClient getWrappedHttpClient() {
		return m_client;
	}

	public KeyManager getKeyManager() {
		return m_keyManager;
	}

	/**
	 * Client and context both come from the same request, so the resolver can key both on that
	 * request's URL before the call is made.
	 */
	public static HttpResponse executeRequest(HttpObjectResolver httpResolver, HttpRequestBase request, String omExecuteString) throws AuthManException {
        HttpClientWrapper httpClient = httpResolver.getHttpClient(request);
        HttpContext context = httpResolver.getHttpContext(request);
        return httpClient.executeRequest(request, context, omExecuteString);
    }

	public HttpResponse executeRequest(HttpRequestBase request, HttpContext context, String omExecuteString) throws AuthManException {

        HttpResponse response;
	    try {
	        // Goes through this class's own execute(HttpUriRequest, HttpContext), which delegates
	        // straight to the wrapped client.
	        response = execute(request, context);
        }
        catch (IOException exceptionFromAgee) {

            Utils.amLog("HttpClientWrapper executeRequest caught %s", exceptionFromAgee);

	            // The boolean is true exactly when a KeyManager was supplied, so the exception can
	            // tell a failure with a client key configured from one without.
	            throw AuthManException.networkIOError(exceptionFromAgee, getKeyManager() != null, omExecuteString);

        }

        // Only the status code is inspected; for example a 404 or 500 that is not a proxy error is
        // returned like a 200.
        int httpStatus = response.getStatusLine().getStatusCode();

        if (AuthHttpUtils.isHttpProxyError(httpStatus)) {

            Utils.amLog("HttpClientWrapper executeRequest detected proxy error.");

            // The response is consumed here because the caller gets an exception instead and never
            // sees this response to consume it.
            AuthHttpUtils.consumeResponse(response);
            throw AuthManException.httpProxyError(request, httpStatus);
        }

        return response;
    }

    /**
     * All remaining HttpClient methods delegate one-to-one with the same arguments, adding no
     * error mapping; only executeRequest adds that.
     */
    @Override
    public HttpParams getParams() {
        return m_client.getParams();
    }

    @Override
    public ClientConnectionManager getConnectionManager() {
        return m_client.getConnectionManager();
    }

    @Override
    public HttpResponse execute(HttpUriRequest httpUriRequest) throws IOException, ClientProtocolException {
        return m_client.execute(httpUriRequest);
    }

    @Override
    public HttpResponse execute(HttpUriRequest httpUriRequest, HttpContext httpContext) throws IOException, ClientProtocolException {
        return m_client.execute(httpUriRequest, httpContext);
    }

    @Override
    public HttpResponse execute(HttpHost httpHost, HttpRequest httpRequest) throws IOException, ClientProtocolException {
        return m_client.execute(httpHost,httpRequest);
    }

    @Override
    public HttpResponse execute(HttpHost httpHost, HttpRequest httpRequest, HttpContext httpContext) throws IOException, ClientProtocolException {
        return m_client.execute(httpHost, httpRequest, httpContext);
    }


    @Override
    public <T> T execute(HttpUriRequest httpUriRequest, ResponseHandler<? extends T> responseHandler) throws IOException, ClientProtocolException {
        return m_client.execute(httpUriRequest, responseHandler);
    }

    @Override
    public <T> T execute(HttpUriRequest httpUriRequest, ResponseHandler<? extends T> responseHandler, HttpContext httpContext) throws IOException, ClientProtocolException {
        return m_client.execute(httpUriRequest, responseHandler, httpContext);
    }

    @Override
    public <T> T execute(HttpHost httpHost, HttpRequest httpRequest, ResponseHandler<? extends T> responseHandler) throws IOException, ClientProtocolException {
        return m_client.execute(httpHost, httpRequest, responseHandler);
    }

    @Override
    public <T> T execute(HttpHost httpHost, HttpRequest httpRequest, ResponseHandler<? extends T> responseHandler, HttpContext httpContext) throws IOException, ClientProtocolException {
        return m_client.execute(httpHost, httpRequest, responseHandler, httpContext);
    }

}
