package com.pelvaro.work.webview;

import android.net.ParseException;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A web address typed by a user, made whole: "host", "host:port/path" or "scheme://host/path" all
 * parse; a missing scheme becomes http and a missing path "/". The port is kept only where it
 * differs from the scheme's default.
 */
class WebAddress {

    private static final Pattern ADDRESS = Pattern.compile(
            "^(?:([a-zA-Z][a-zA-Z0-9+.-]*)://)?(?:[^@/?#]*@)?(\\[[0-9a-fA-F:.]*\\]|[^:/?#\\s]*)(?::(\\d*))?([/?#].*)?$");

    private final String m_scheme;
    private final String m_host;
    private final int m_port;
    private final String m_path;

    WebAddress(String address) throws ParseException {
        if (address == null) {
            throw new NullPointerException();
        }
        Matcher m = ADDRESS.matcher(address);
        if (!m.matches()) {
            throw new ParseException("Bad address");
        }
        String scheme = m.group(1) != null ? m.group(1).toLowerCase(Locale.ROOT) : "";
        m_host = m.group(2) != null ? m.group(2) : "";
        int port = -1;
        if (m.group(3) != null && m.group(3).length() > 0) {
            try {
                port = Integer.parseInt(m.group(3));
            } catch (NumberFormatException e) {
                throw new ParseException("Bad port");
            }
        }
        if (scheme.isEmpty()) {
            scheme = port == 443 ? "https" : "http";
        }
        if (port == 443 && scheme.equals("https") || port == 80 && scheme.equals("http")) {
            port = -1;
        }
        m_scheme = scheme;
        m_port = port;
        String path = m.group(4) != null ? m.group(4) : "";
        m_path = path.startsWith("/") ? path : "/" + path;
    }

    String getHost() {
        return m_host;
    }

    @Override
    public String toString() {
        return m_scheme + "://" + m_host + (m_port == -1 ? "" : ":" + m_port) + m_path;
    }
}
