/*
 * Performs a conditional HTTP GET of one URL through the cache client and returns the response
 * body as bytes. Callers add the If-Modified-Since and If-None-Match headers before execute sends
 * them. After execute stores the response, the Last-Modified and ETag getters read its headers.
 * They return null until then. Any status other than 200 or 304 is logged and raised as an
 * exception.
 */
package com.pelvaro.work.webui;

import android.content.Context;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.DSHttpResponse;
import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.work.log.Logger;

import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

/**
 * Fetches the content of a URL; 'setHttpClientForUnitTest' allows a mock
 * http client to be used in unit tests.
 * 
 */
public class WebHttpTask extends WebTask<byte[]> {
    private static Logger m_logger = Logger.getLogger(WebHttpTask.class);
    
    private String m_url;

    DSClientExecutionContext m_dsContext;

    private WebCacheHttpClient m_client;

    private HttpRequestParameters m_params;

    private DSHttpResponse m_httpResponse;

    public WebHttpTask(String url, IUIActivityCallback callback, Context context) {
        m_url = url;
        m_dsContext = new DSClientExecutionContext(callback, context);
        m_client = new WebCacheHttpClient();
        m_params = new HttpRequestParameters();
    }

    /**
     * A null or empty value adds no header, so the request stays unconditional.
     */
    public void setIfModifiedSince(String value) {
        if (value != null && !value.isEmpty()) {
            m_params.addHeader("If-Modified-Since", value);
        }
    }

    public String getLastModified() {
        Header header = m_httpResponse != null ? m_httpResponse.getFirstHeader("Last-Modified")
                : null;
        return header != null ? header.getValue() : null;
    }

    /**
     * A null or empty value adds no header.
     */
    public void setEtag(String value) {
        if (value != null && !value.isEmpty()) {
            m_params.addHeader("If-None-Match", value);
        }
    }

    /**
     * Strips the weak-validator prefix, so W/"abc" becomes "abc" with its quotes kept.
     */
    public String getETag() {
        Header header = m_httpResponse != null ? m_httpResponse.getFirstHeader("ETag") : null;
        String result = header != null ? header.getValue() : null;

        if (result != null && result.startsWith("W/")) {
            result = result.substring(2);
        }

        return result;
    }

    public void setHttpClientForUnitTest(WebCacheHttpClient client) {
        m_client = client;
    }

    @Override
    public byte[] execute() throws Exception {

        byte[] result = null;

        try {
            URL url = new URL(m_url);
            m_httpResponse = m_client.get(m_dsContext, url, m_params);
            int resultCode = m_httpResponse.getStatusCode();
            // A 304 counts as success, but when it comes without an entity the result stays null.
            if (resultCode == HttpURLConnection.HTTP_OK ||
                   resultCode == HttpURLConnection.HTTP_NOT_MODIFIED) {

                HttpEntity responseEntity = m_httpResponse.getEntity();
                if (responseEntity != null) {

                    result = EntityUtils.toByteArray(responseEntity);

                }
            } else {
                m_logger.i("Result is not ok. " + resultCode);
                m_logger.w("could not request " + m_url);
                m_logger.w("return code: " + resultCode);
                // Drains the error body before throwing.
                m_httpResponse.getEntity().consumeContent();

                throw new Exception();
            }
        } catch (Exception e) {
            e.printStackTrace();
            m_logger.e("", e);
            throw e;
        }

        return result;
    }

}
