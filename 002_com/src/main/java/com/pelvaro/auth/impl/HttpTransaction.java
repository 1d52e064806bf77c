/*
 * Holds one HTTP request and, after sendAndReceive, the status, headers and body of its response.
 * The request must be set first, because the header, content-type and accept setters write
 * straight onto it. sendAndReceive executes the request through the resolver via
 * HttpClientWrapper. It copies the status, headers and (unless told otherwise) the whole body into
 * fields, then consumes the response. The getters read only those copied fields.
 * resetButRetainCookieJar clears request and results but keeps the resolver, so one instance can
 * carry a series of requests.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.exceptions.AuthManException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;

public class HttpTransaction {

    /**
     * Null until setRequest; the setters and sendAndReceive need it set.
     */
    private HttpRequestBase m_request;
    private int m_status;
    private Header m_responseHeaders[];
    /**
     * Whole response body as bytes, or null when the body was skipped or none has been read yet.
     */
    private byte m_responseBody[];
    

    private HttpObjectResolver m_httpObjectResolver;
    
    public HttpTransaction(HttpObjectResolver resolver) {
        m_httpObjectResolver = resolver;
    }
    
    /**
     * Everything except the resolver is cleared, so the next setRequest starts from an empty
     * result.
     */
    public void resetButRetainCookieJar() {
        m_request = null;
        m_status = 0;
        m_responseHeaders = null;
        m_responseBody = null;
    }

    public void setRequest(HttpRequestBase request) {
        m_request = request;
    }

    /**
     * Writes onto the current request, so call after setRequest and before sendAndReceive.
     */
    public void addHeaders(Header[] headers) {
        AuthHttpUtils.applyHeadersToRequest(m_request, headers);
    }

    public void setContentType(String type) {
        m_request.setHeader("Content-Type", type);
    }

    public boolean doesContentHeaderContainType(String type) {
        String value = getResponseHeaderValue("Content-Type");
        return AuthHttpUtils.contentTypeHeaderContainsType(value, type);
    }

    public void setAcceptType(String type) {
        m_request.setHeader("Accept", type);
    }

    /**
     * Only an HttpPost gets the entity; for other request types the call has no effect.
     */
    public void setPostData(HttpEntity entity) {
        if (m_request instanceof HttpPost) {
            HttpPost httpPost = (HttpPost)m_request;
            httpPost.setEntity(entity);
        }
    }

    /**
     * Returns null rather than failing when no request is set.
     */
    public String getRequestUrl() {
        return m_request == null ? null : m_request.getURI().toString();
    }

    public void sendAndReceive() throws AuthManException {
        sendAndReceive(false);
    }
    
    /**
     * With disregardBody true the body field is set to null, so a later getUtf8Response throws a
     * protocol error.
     */
    public void sendAndReceive(boolean disregardBody) throws AuthManException {

    	HttpResponse response = HttpClientWrapper.executeRequest(m_httpObjectResolver, m_request,
    			"During HttpTransaction.sendAndReceive");

        // cache response info
        m_status = response.getStatusLine().getStatusCode();
        // Status and headers are stored before the body is read, so they are already kept if
        // reading the body fails.
        m_responseHeaders = response.getAllHeaders();

        try {
        	if (disregardBody) {
        		m_responseBody = null;
        	}
        	else {
        		HttpEntity entity = response.getEntity();
        		// When the response has no entity, the body field is not assigned.
        		if (entity != null) {
        			m_responseBody = IOUtils.toByteArray(entity.getContent());
        		}
        	}
        }
        catch (IOException exceptionFromAgee) {
        	throw AuthManException.networkEntityReadError(exceptionFromAgee,
        			"During HttpTransaction.sendAndReceive");
        }
        finally {
    		// Runs on success and on a read failure, after the body bytes have been copied into
    		// m_responseBody.
    		AuthHttpUtils.consumeResponse(response);
        }       
    }

    public int getResponseStatusCode() {
        return m_status; 
    }

    public Header[] getAllResponseHeaders() {
        return m_responseHeaders;
    }

    /**
     * A missing header gives an empty string instead of null.
     */
    public String getResponseHeaderValue(String name) {
        return getResponseHeaderValueOrDefault(name, "");
    }
    
    public String getResponseHeaderValueOrDefault(String name, String defaultValue) {
        // Reads the headers stored by sendAndReceive; names match case-insensitively and the first
        // match wins, so "content-type" finds "Content-Type".
        for (Header header : m_responseHeaders) {
            if (name.equalsIgnoreCase(header.getName())) {
                return header.getValue();
            }
        }
        return defaultValue;
    }

    public byte[] getResponse() {
        return m_responseBody;
    }

    /**
     * Decodes the stored body; a null body is reported as a protocol error instead of returning
     * null.
     */
    public String getUtf8Response() throws AuthManException {
        if (m_responseBody == null) {
            throw AuthManException.protocolError(
            		"Could not decode a UTF8 response from the server - No message body!");
        }
        String rv;
        try {
            // Java requires every platform to support UTF-8, so the catch branch is not expected
            // to run.
            rv = new String(m_responseBody, "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            throw AuthManException.protocolError(
            		"Could not decode a UTF8 response from the server");
        }
        return rv;
    }
}
