/*
 * Parses and normalizes an HTTP-style address into a serializable value that holds the scheme,
 * lowercased host, port, raw path and raw query, plus two derived strings. Each constructor checks
 * its input, requires a host, and then calls commonInit, which fills every other field from m_uri.
 * The canonical key (scheme, host, any non-default port and path, ending in a slash) acts as an
 * index for prefix and equivalence checks. The canonical string keeps the query. Comparison goes
 * through these methods, since equals and hashCode throw.
 */
package com.pelvaro.auth;

import android.text.TextUtils;

import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.FormatException;
import com.pelvaro.auth.impl.Utils;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Locale;

public class AMUrl implements Serializable {
    private static final long serialVersionUID = 6364811497604513633L;

    private String m_scheme;
    private String m_host;
    private int m_port;
    private String m_rawQuery;
    private String m_rawPathAndQuery;
    private String m_canonicalUrlKey;
    private String m_canonicalUrlStr;
    private URI m_uri;
    private URL m_url;

    public static final String SCHEME_HTTP = "http";
    public static final String SCHEME_HTTPS = "https";

    public AMUrl(String url) throws FormatException {
        boolean ok = (url != null);
        try {
            Utils.amAssert(ok, "AMUrl ctor cannot be called with null string");
            URL u = new URL(url); //Parse using URL class
            URI uri;

            // Drop the port when it is the default one for the scheme
            int port = u.getPort();
            if ((("http".equals(u.getProtocol())) && (80 == u.getPort())) ||
                    (("https".equals(u.getProtocol())) && (443 == u.getPort())))
                port = -1;
            // Rebuilding from protocol, host, port and path plus query leaves out any user info
            // and fragment of the input.
            String query = TextUtils.isEmpty(u.getQuery()) ? "" : "?" + u.getQuery();
            String pathAndQuery = u.getPath() + query;
            m_url = new URL(u.getProtocol(), u.getHost(), port, pathAndQuery);

            uri = m_url.toURI();

            //Validate
            if (uri != null) {
                // A URI without a host is rejected here because commonInit lowercases the host and
                // would otherwise fail.
                if (uri.getHost() == null) {
                    throw AuthManException.formatError("An invalid URL string was supplied");
                }
            }

            // Now use common initialisation
            m_uri = uri;
            commonInit();
        } catch (IllegalArgumentException e) {
            throw AuthManException.formatError(e, "An invalid URL string was supplied");
        } catch (URISyntaxException e) {
            throw AuthManException.formatError(e, "An invalid URL string was supplied");
        } catch (MalformedURLException e) {
            throw AuthManException.formatError(e, "An invalid URL string was supplied");
        }
    }

    public AMUrl(URL url) throws FormatException {
        boolean ok = (url != null);
        Utils.amAssert(ok, "AMUrl ctor cannot be called with null URL");
        try {
            m_url = url;
            // Unlike the string constructor, the URL is stored as given, so an explicit default
            // port stays in m_url and m_uri and is only hidden in the canonical forms.
            m_uri = url.toURI();
            if (m_uri.getHost() == null) {
                throw AuthManException.formatError("An invalid URL was supplied");
            }
        } catch (URISyntaxException e) {
            throw AuthManException.formatError(e, "An invalid URL was supplied");
        }
        commonInit();
    }

    public AMUrl(URI uri) throws AuthManException {
        boolean ok = (uri != null);
        try {
            Utils.amAssert(ok, "AMUrl ctor cannot be called with null URI");
            m_uri = uri;
            m_url = uri.toURL();
            if (uri.getHost() == null) {
                throw AuthManException.formatError("An invalid URI was supplied");
            }
        } catch (MalformedURLException e) {
            throw AuthManException.formatError(e, "An invalid URI was supplied");
        }
        commonInit();
    }

    /**
     * Must run after m_url and m_uri are set, since every other field is derived from m_uri.
     */
    private void commonInit() {
        Utils.amAssert((m_url != null), "AMUrl internal error");
        Utils.amAssert((m_uri != null), "AMUrl internal error");

        m_scheme = m_uri.getScheme();
        m_host = m_uri.getHost().toLowerCase(Locale.ENGLISH);
        m_port = m_uri.getPort();
        m_rawQuery = m_uri.getRawQuery();
        if (m_rawQuery == null) {
            m_rawQuery = "";
        }
        String path = m_uri.getRawPath();
        // An empty path becomes "/", and the query is appended only when present.
        m_rawPathAndQuery = path.isEmpty() ? "/" : path;
        if (!m_rawQuery.isEmpty()) {
            m_rawPathAndQuery = m_rawPathAndQuery + "?" + m_rawQuery;
        }

        // A missing port is filled from the scheme: 80 for http and 443 for https, while other
        // schemes keep -1.
        if (m_port == -1) {
            if (SCHEME_HTTP.equals(m_scheme)) {
                m_port = 80;
            } else if (SCHEME_HTTPS.equals(m_scheme)) {
                m_port = 443;
            }
        }
        m_canonicalUrlKey = Utils.format("%s://%s%s%s", m_scheme, m_host, getNormalizedPortStr(), m_uri.getRawPath());
        if (m_canonicalUrlKey.charAt(m_canonicalUrlKey.length() - 1) != '/') {
            m_canonicalUrlKey += "/";
        }
        m_canonicalUrlStr = Utils.format("%s://%s%s%s", m_scheme, m_host, getNormalizedPortStr(), m_rawPathAndQuery);
    }

    @Override
    public String toString() {
        return toDebugString();
    }

    public String getCanonicalURL() {
        return m_canonicalUrlStr;
    }

    public URI toURI() {
        return m_uri;
    }

    public URL toURL() {
        return m_url;
    }

    /**
     * Throws when other is null, unlike isCanonicalFormEqual. Two URLs that differ only in their
     * query are equivalent here.
     */
    public boolean isEquivalentIndexTo(AMUrl other) {
        String indexOther = other.getUrlIndex();
        return getUrlIndex().equals(indexOther);
    }

	public String getUrlIndex() {
		return m_canonicalUrlKey;
	}

    public boolean isChildOrEquivalentIndex(AMUrl other) {
        return other.getUrlIndex().startsWith(getUrlIndex());
    }

    /**
     * Compares the full canonical strings, query included.
     */
    public boolean isCanonicalFormEqual(AMUrl other) {
        if (other == null) {
            return false;
        }
        return getCanonicalURL().equals(other.getCanonicalURL());
    }

	public String getScheme() {
        return m_scheme;
    }

    public String getHostName()
    {
        return m_host;
    }

    public int getPort()
    {
        return m_port;
    }

    public String getPathAndQuery() {
        return m_rawPathAndQuery;
    }

    public String getQueryString() {
        return m_rawQuery;
    }

    /**
     * Yields an empty string for 80 on http, 443 on https, or -1. Otherwise it yields a colon plus
     * the port, for example ":8080".
     */
    private String getNormalizedPortStr() {
        String portStr = "";
        if (getScheme().equals(SCHEME_HTTP) && m_port == 80) {
            portStr = "";
        } else if (getScheme().equals(SCHEME_HTTPS) && m_port == 443) {
            portStr = "";
        } else if (getPort() == -1) {
            portStr = "";
        } else {
            portStr = ":" + getPort();
        }
        return portStr;
    }

    /**
     * A "/" path followed by a query does not count as empty, since the query lengthens the
     * string.
     */
    boolean hasEmptyPath() {
        return "".equals(m_rawPathAndQuery) || "/".equals(m_rawPathAndQuery);
    }

    @Override
    public boolean equals(Object o) {
        // Throws on every call, so instances cannot be compared by equals or used as hash keys.
        throw new RuntimeException("Don't use AMUrl.equals");
    }

    @Override
    public int hashCode() {
        throw new RuntimeException("Don't use AMUrl.hashCode");
    }

    /**
     * Shows m_uri as stored, including any explicit port passed to the URL or URI constructor.
     */
    public String toDebugString() {
        return this.m_uri.toString();
    }
}
