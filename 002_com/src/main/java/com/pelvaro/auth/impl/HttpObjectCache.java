/*
 * Keeps one HttpClient for each combination of host, port, ServerCertValidator and KeyManager. It
 * also remembers the last non-null connection user token seen for each combination. getHttpClient
 * looks up or creates the client while holding the client map's lock, and returns a new
 * HttpClientWrapper around it on each call. getHttpContext builds a context seeded with the stored
 * token, and its listener writes newly set tokens back into the token map under that map's lock.
 * Every client created here gets the same cookie store and the user-agent value read once in the
 * constructor.
 */
package com.pelvaro.auth.impl;

import android.text.TextUtils;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.AuthSettings;
import com.pelvaro.auth.ServerCertValidator;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.SystemException;

import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.HttpClient;
import org.apache.http.protocol.HttpContext;

/**
 * Caches HttpClient objects and connection user tokens, keyed by host, port,
 * ServerCertValidator and KeyManager. Also creates the TrustManager objects
 * needed to do the HTTP work.
 */
public class HttpObjectCache {

    /**
     * Map key for both caches; the validator and KeyManager are compared with their own equals, so
     * two separate validator instances make separate keys unless their class defines equality.
     */
    private static class Key {
        private String hostname;
        private int port;
        private ServerCertValidator serverCertValidator;
        private KeyManager keyManager;

        @Override
		public String toString() {
			return "Key{" +
					"hostname='" + hostname + '\'' +
					", port=" + port +
					", serverCertValidator=" + serverCertValidator +
					", keyManager=" + keyManager +
					'}';
		}

		/**
		 * Same checks as HttpObjectBuilder.createTrustManager; only keyManager may be null, and a
		 * null keyManager is a valid key distinct from any non-null one.
		 */
		public Key(final String hostname, final int port, final ServerCertValidator serverCertValidator, final KeyManager keyManager) {
            if (TextUtils.isEmpty(hostname)) {
                throw new RuntimeException("HttpClientCache.Key called with empty hostname");
            }
            if (port <= 0) {
                throw new RuntimeException("HttpClientCache.Key called with invalid port");
            }
            if (serverCertValidator == null) {
                throw new RuntimeException("HttpClientCache.Key called with null serverCertValidator");
            }
            this.hostname = hostname;
            this.port = port;
            this.serverCertValidator = serverCertValidator;
            this.keyManager = keyManager;
        }

        /**
         * Standard 31-multiplier combination of all four fields, matching equals; a null field
         * contributes 0, which in practice can only be keyManager.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result
                    + ((hostname == null) ? 0 : hostname.hashCode());
            result = prime * result + port;
            result = prime * result
                    + ((serverCertValidator == null) ? 0 : serverCertValidator
                    .hashCode());
            result = prime * result
                    + ((keyManager == null) ? 0 : keyManager.hashCode());
            return result;
        }

        /**
         * Uses getClass rather than instanceof, so only exact Key instances compare equal.
         */
        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final Key other = (Key) obj;
            if (hostname == null) {
                if (other.hostname != null) {
                    return false;
                }
            } else if (!hostname.equals(other.hostname)) {
                return false;
            }
            if (port != other.port) {
                return false;
            }
            if (serverCertValidator == null) {
                if (other.serverCertValidator != null) {
                    return false;
                }
            } else if (!serverCertValidator.equals(other.serverCertValidator)) {
                return false;
            }
            if (keyManager == null) {
                if (other.keyManager != null) {
                    return false;
                }
            } else if (!keyManager.equals(other.keyManager)) {
                return false;
            }
            return true;
        }
    }

    private AuthManDependencies m_authManDependencies;
    /**
     * Read and written only while synchronized on this map itself.
     */
    private Map<Key, HttpClient> m_httpClientMap = new HashMap<>();
    /**
     * Guarded by its own monitor, because the listener in getHttpContext writes to it from
     * whatever thread sets the token.
     */
    private Map<Key, Object> m_userTokenMap = new HashMap<>();
    /**
     * Passed to every client this cache creates, so cookies set through one host's client are
     * visible to the others.
     */
    private FancyCookieStore m_cookieStore = new FancyCookieStore();

    /**
     * Read once from the client dependencies in the constructor.
     */
    private String m_UserAgent;
    public HttpObjectCache(final AuthManDependencies authManDependencies) {
        m_UserAgent = authManDependencies.getClientDependencies().getUserAgentHeaderValue();
        m_authManDependencies = authManDependencies;
    }

    public X509TrustManager getTrustManager(final AMUrl url, final ServerCertValidator serverCertValidator) {
        return HttpObjectBuilder.createTrustManager(serverCertValidator, url.getHostName(), url.getPort());
    }

    public HttpClientWrapper getHttpClient(final AMUrl url, final ServerCertValidator serverCertValidator, final KeyManager keyManager) throws AuthManException {
      return getCachedHttpClient(url.getHostName(), url.getPort(), serverCertValidator, keyManager);
    }

    public HttpContext getHttpContext(final AMUrl url, final ServerCertValidator serverCertValidator, final KeyManager keyManager) {
        // When reuse of authenticated connections is disabled, no context and no token tracking
        // are set up and null is returned.
        if (!AuthSettings.reuseAuthenticatedConnections()) {
            return null;
        }
        final Key key = new Key(url.getHostName(), url.getPort(), serverCertValidator, keyManager);

        // Records only non-null tokens, so a null token never clears a stored one; a later
        // non-null token replaces the earlier one.
        FancyHttpContext.UserTokenListener listener = new FancyHttpContext.UserTokenListener() {
            @Override
            public void onUserTokenSet(Object userToken) {
                if (userToken != null) {
                    synchronized (m_userTokenMap) {
                        // The key is captured from the enclosing call, so the token is stored
                        // under the same host, port, validator and KeyManager it was obtained
                        // with.
                        m_userTokenMap.put(key, userToken);
                    }
                }
            }
        };

        HttpContext context = new FancyHttpContext(listener);
        synchronized (m_userTokenMap) {
            Object userToken = m_userTokenMap.get(key);
            if (userToken != null) {
                // Apache HttpClient reads the connection user token from this attribute, so a new
                // context starts with the token from earlier requests to the same key.
                context.setAttribute("http.user-token", userToken);
            }
            return context;
        }
    }

    private HttpClientWrapper getCachedHttpClient(final String hostName, final int port, final ServerCertValidator serverCertValidator, final KeyManager keyManager) throws AuthManException {
        // Lookup and creation happen under one lock, so two threads asking for the same key at
        // once cannot both create a client.
        synchronized (m_httpClientMap) {
            String reason = "";
            final Key key = new Key(hostName, port, serverCertValidator, keyManager);
            
			HttpClient httpClient = m_httpClientMap.get(key);
            if (httpClient != null) {
                reason += "found a cached HttpClient.";
            }
            else {
                try {
	                // The new client gets a trust manager bound to this exact host and port, the
	                // cached KeyManager, the shared user agent and the shared cookie store.
	                httpClient = m_authManDependencies.getClientDependencies().createHttpClient(
	                		HttpObjectBuilder.createTrustManager(serverCertValidator, hostName, port),
							keyManager, 0, 0, true, false, true, m_UserAgent, getGlobalCookieJar());

	                m_httpClientMap.put(key, httpClient);
	                reason += "created a new HttpClient.";
                } catch (SystemException se) {
                    se.printStackTrace();
                    return null;
                }
            }
            // The count covers cached clients only, not user tokens.
            Utils.amLog("HttpObjectCache %s. There are %s cached items.", reason, m_httpClientMap.size());
            // The wrapper is new on each call while the wrapped HttpClient is the cached, shared
            // instance.
            return new HttpClientWrapper(httpClient, keyManager);
        }
    }

    public FancyCookieStore getGlobalCookieJar() {
        return m_cookieStore;
    }
}
