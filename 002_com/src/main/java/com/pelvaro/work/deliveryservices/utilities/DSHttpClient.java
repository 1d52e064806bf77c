/*
 * Bundles the request parameters and device ID used by HTTP operations, and exposes the
 * parameters' key and trust managers as arrays. The legacy HttpClient field is only stored and
 * returned.
 */
package com.pelvaro.work.deliveryservices.utilities;

import android.text.TextUtils;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.HttpClient;

/**
 * Struct-like class that holds client specific info. used to perform HTTP ops.
 *
 */
public class DSHttpClient {

    @Deprecated
    private HttpClient m_httpClient;
    /**
     * May be null; the key and trust manager getters then return null.
     */
    private HttpRequestParameters m_httpRequestParameters;
    private String m_deviceId;

    public DSHttpClient(HttpRequestParameters parameters, String deviceId) {
        m_httpRequestParameters = parameters;
        m_deviceId = deviceId;
    }

    public String getDeviceId() {
        return m_deviceId;
    }

    /**
     * True for both a null and an empty device ID.
     */
    public boolean isDeviceIdEmpty() { return TextUtils.isEmpty(m_deviceId); }

    public void setDeviceId(String deviceId) { m_deviceId = deviceId;}

    @Deprecated
    public synchronized HttpClient getHttpClient() {
        return m_httpClient;
    }

    @Deprecated
    public synchronized void setHttpClient(HttpClient value) {
        m_httpClient = value;
    }

    public synchronized KeyManager[] getKeyManager() {
        // Wraps the one X509 key manager in a one-element array, or returns null, not an empty
        // array, when there are no parameters or no manager.
        X509KeyManager keyManager = (m_httpRequestParameters != null ? m_httpRequestParameters.getKeyManager() : null);
        return keyManager != null ? new KeyManager[] {keyManager} : null;
    }

    public synchronized TrustManager[] getTrustManager() {
        // Same shape as getKeyManager, for the trust manager.
        X509TrustManager trustManager = (m_httpRequestParameters != null ? m_httpRequestParameters.getTrustManager() : null);
        return trustManager != null ? new TrustManager[] {trustManager} : null;
    }

    public synchronized HttpRequestParameters getHttpRequestParameters() {
        return m_httpRequestParameters;
    }
}
