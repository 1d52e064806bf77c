/*
 * Logs HTTP requests and responses whose URL contains any substring in UrlsOfInterest, writing the
 * request or status line, the headers and the body through Utils.amLog. The two "interesting"
 * entry points filter by URL and catch every exception, so a tracing failure is only logged and
 * never reaches the caller. Bodies are read by wrapping the entity in a BufferedHttpEntity and
 * setting it back on the request or response, so the caller can still read the content after
 * tracing has consumed it. Bodies longer than 4000 characters are logged in chunks.
 */
package com.pelvaro.auth.impl.trace;

import com.pelvaro.auth.impl.Utils;

import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.util.EntityUtils;

/**
 *  Tracing utilities for HTTP calls.  Only requests whose URL contains one of the substrings in
 *  UrlsOfInterest are traced.
 *
 *  @hide
 */
public class HttpTraceUtils {
    // List of url substrings to trace.
    private static String[] UrlsOfInterest;

    private static void log(String toString) {
        Utils.amLog(toString);
    }

    private static boolean isInteresting(HttpRequestBase httpRequest) {
        if (UrlsOfInterest != null) {
            String url = httpRequest.getURI().toString();

            for (String s : UrlsOfInterest) {
                if (url.contains(s)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void traceInterestingRequest(HttpRequestBase httpRequest) {
        try {
            if (isInteresting(httpRequest)) {
                traceRequest(httpRequest);
            }
        } catch (Exception e) {
            log("Encountered problem tracing HttpRequestBase: " + e);
        }
    }

    public static void traceInterestingResponse(HttpRequestBase httpRequest, HttpResponse response) {
        try {
            if (isInteresting(httpRequest)) {
                traceResponse(httpRequest.getURI(), response);
            }
        } catch (Exception e) {
            log("Encountered problem tracing HttpResponse: " + e);
        }
    }


    /**
     * Headers are logged inline here, and a body is traced only when the request can carry an
     * entity.
     */
    private static void traceRequest(HttpRequestBase request) throws Exception {
        String uri = request.getURI().toString();

        log("############# Http Request For URL: " + '\'' + uri + "'##############");
        log("Request Line: " + '\'' + request.getRequestLine() + '\'');

        for (Header header : request.getAllHeaders()) {
            log(" " + '\'' + header.getName() + "\' : \'" + header.getValue() + '\'');
        }

        if (request instanceof HttpEntityEnclosingRequest) {
            HttpEntity entity = getRequestEntity((HttpEntityEnclosingRequest) request);
            traceHttpEntity(entity);
        }
    }

    /**
     * Unlike the "interesting" wrappers, this public method does no URL filtering and lets
     * exceptions reach its caller.
     */
    public static void traceResponse(URI requestUri, HttpResponse response) throws Exception {
        String uri = requestUri.toString();


        log("############# Http Response For URL: " + '\'' + uri + "'##############");
        log("Status Line: " + '\'' + response.getStatusLine() + "'");
        traceHeaders(response.getAllHeaders());
        HttpEntity entity = getResponseEntity(response);
        traceHttpEntity(entity);
    }

    private static HttpEntity getResponseEntity(HttpResponse response) throws Exception {
        HttpEntity responseEntity = response.getEntity();
        if (responseEntity == null) {
            return null;
        }

        try {
            // Buffering reads the whole body into memory. Putting the buffered copy back on the
            // response matters because a streamed entity's content can be read only once.
            BufferedHttpEntity entity = new BufferedHttpEntity(responseEntity);
            response.setEntity(entity);
            return entity;
        } catch (Exception e) {
            log("############# Failed to duplicate entity ##############");
            // The exception is rethrown after logging so that the caller's catch also reports it.
            throw e;
        }
    }

    private static HttpEntity getRequestEntity(HttpEntityEnclosingRequest request) throws Exception {
        HttpEntity reqEntity = request.getEntity();
        if (reqEntity == null) {
            return null;
        }

        // This mirrors the response path, but a buffering failure here propagates without a log
        // line of its own.
        BufferedHttpEntity entity = new BufferedHttpEntity(reqEntity);
        request.setEntity(entity);
        return entity;
    }

    private static void traceHttpEntity(HttpEntity entity) {
        if (entity == null) {
            log("(No HTTP body content)");
            return;
        }

        log("Body:");

        try {
            // "UTF-8" is the default charset, used only when the entity declares none. A decoding
            // failure is logged and does not abort the rest of the trace.
            final String s = EntityUtils.toString(entity, "UTF-8");
            traceLongString(s);
        } catch (Exception e) {
            log("HttpEntity could not be converted to UTF8 ");
        }
    }

    private static void traceHeaders(Header[] allHeaders) {
        log("Headers:");

        if (allHeaders == null) {
            log("The headers object is null");
            return;
        }

        for (Header header : allHeaders) {
            log(" " + '\'' + header.getName() + "\' : \'" + header.getValue() + '\'');
        }
    }

    private static void traceLongString(String body) {
        StringBuffer sb = new StringBuffer(body);
        int length = sb.length();

        final int chunkSize = 4000;

        if (length > chunkSize) {
            // bodyChunks is the zero-based index of the last chunk, not a count. For example,
            // length 8001 gives 2 (chunks 0, 1 and 2), and length 8000 gives 1 (chunks 0 and 1).
            final int bodyChunks = (length - 1) / chunkSize;

            log("length = " + length);
            for (int i = 0; i <= bodyChunks; i++) {
                int startPos = chunkSize * i;
                int endPos = chunkSize * (i + 1);

                // The last chunk takes the rest of the string, so endPos never runs past the end.
                // For example, length 8001 at i=2 logs the single character from 8000.
                if (endPos >= length) {
                    log("chunk " + i + " of " + bodyChunks + ":\r\n" + sb.substring(startPos));
                } else {
                    log("chunk " + i + " of " + bodyChunks + ":\r\n" + sb.substring(startPos, endPos));
                }
            }
        } else {
            // A body of 4000 characters or fewer is logged as one line, with no length line in
            // front of it.
            log(body);
        }
    }
}
