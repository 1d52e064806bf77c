/*
 * Answers TLS key manager queries from one fixed key, chain and alias, for the client side only:
 * both server-alias methods return null. Every lookup first checks that all three are present, so
 * a partial set behaves like no key.
 */
package com.pelvaro.vpn.http;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

/**
 * Offers one client certificate (its key, chain and alias) for TLS client authentication. Made
 * with a null key it offers none.
 */
public class CtxKeyManager implements X509KeyManager {
    private final PrivateKey mPrivateKey;
    private final X509Certificate[] mCertChain;
    private final String mAlias;

    public CtxKeyManager(PrivateKey privateKey, X509Certificate[] certChain, String alias) {
        mPrivateKey = privateKey;
        mCertChain = certChain;
        mAlias = alias;
    }

    private boolean hasKey() {
        return mPrivateKey != null && mCertChain != null && mCertChain.length > 0 && mAlias != null;
    }

    private boolean matches(String[] keyTypes) {
        if (!hasKey()) {
            return false;
        }
        // A null list of key types accepts the key; an empty list accepts none.
        if (keyTypes == null) {
            return true;
        }
        for (String type : keyTypes) {
            if (matches(type)) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(String keyType) {
        // A key type matches when it starts with the key's algorithm name, e.g. an RSA key's "RSA"
        // matches key type "RSA"; a null key type matches any key.
        return hasKey() && (keyType == null || keyType.startsWith(mPrivateKey.getAlgorithm()));
    }

    @Override
    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
        return matches(keyTypes) ? mAlias : null;
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return null;
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        // Alias comparison is exact and case-sensitive; the array is cloned so callers cannot
        // replace or reorder the stored chain's entries.
        return hasKey() && mAlias.equals(alias) ? mCertChain.clone() : null;
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return matches(keyType) ? new String[]{mAlias} : null;
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return null;
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        return hasKey() && mAlias.equals(alias) ? mPrivateKey : null;
    }
}
