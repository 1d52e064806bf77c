package com.pelvaro.vpn.http;

import org.apache.http.HttpHost;

import java.util.Map;

/**
 * One HTTP request to the gateway: method, host, optional proxy, path, optional body, the handler
 * that gets the response body (null: the body is not read, the connection then carries tunnel
 * data) and the request headers.
 */
public class Request {
    final String mMethod;
    final HttpHost mHost;
    final HttpHost mProxyHost;
    final String mPath;
    final byte[] mBody;
    final int mBodyLength;
    final EventHandler mEventHandler;
    final Map<String, String> mHeaders;

    public Request(String method, HttpHost host, HttpHost proxyHost, String path, byte[] body,
            int bodyLength, EventHandler eventHandler, Map<String, String> headers) {
        mMethod = method;
        mHost = host;
        mProxyHost = proxyHost;
        mPath = path;
        mBody = body;
        mBodyLength = bodyLength;
        mEventHandler = eventHandler;
        mHeaders = headers;
    }

    public HttpHost getHost() {
        return mHost;
    }

    public EventHandler getEventHandler() {
        return mEventHandler;
    }
}
