/*
 * Stores response header names and values in a sorted map that ignores case, filled by the
 * connection while it parses a response; the connection clears it before each response, so values
 * from an earlier response do not linger.
 */
package com.pelvaro.vpn.http;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The headers of the last response; names are matched without regard to case.
 */
public class Headers {
    public static final String TUNNEL_TYPE = "TunnelType";
    public static final String CSIP = "CSIP";
    public static final String CONTENT_LENGTH = "Content-Length";

    private final Map<String, String> mHeaders = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

    void set(String name, String value) {
        // Both name and value are trimmed, so "Content-Length:  42" yields "42"; a later set with
        // the same name in any case replaces the earlier value.
        mHeaders.put(name.trim(), value.trim());
    }

    void clear() {
        mHeaders.clear();
    }

    public String get(String name) {
        return mHeaders.get(name);
    }

    public String getTunnelType() {
        String type = mHeaders.get(TUNNEL_TYPE);
        return type == null ? null : type.toLowerCase(Locale.US);
    }

    public String getCSIP() {
        return mHeaders.get(CSIP);
    }

    /**
     * @return the Content-Length, or -1 when the response has none
     */
    public long getContentLength() {
        String len = mHeaders.get(CONTENT_LENGTH);
        if (len == null) {
            return -1;
        }
        try {
            return Long.parseLong(len);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
