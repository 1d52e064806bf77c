package com.pelvaro.auth.impl;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.exceptions.AuthManException;

import javax.net.ssl.X509TrustManager;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.protocol.HttpContext;

/**
 * Gives the HTTP client, context and trust manager to use for a request or a URL.
 */
public interface HttpObjectResolver
{
    HttpClientWrapper getHttpClient(HttpRequestBase select) throws AuthManException;

    HttpClientWrapper getHttpClient(AMUrl url) throws AuthManException;

    HttpContext getHttpContext(HttpRequestBase select) throws AuthManException;

    HttpContext getHttpContext(AMUrl url) throws AuthManException;

    X509TrustManager getTrustManager(AMUrl url) throws AuthManException;
}
