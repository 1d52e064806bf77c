/*
 * Stand-in for the JNI private-key operations of the absent native TLS SDK ("fullsslsdk"): it keeps
 * the PKCS#12 identity that the app imports and answers a PKINIT operation request by signing the
 * request's bytes with that identity's private key (SHA256withRSA), through java.security.
 * status holds the result of the last call: 0 for success, else an error code.
 */
package com.pelvaro.sdk.pkop;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Enumeration;

public final class NativePKOp {
    public static final int OK = 0;
    public static final int ERR_NO_IDENTITY = 1;
    public static final int ERR_IMPORT = 2;
    public static final int ERR_OPERATION = 3;

    public static volatile int status = OK;

    private static PrivateKey privateKey;

    private NativePKOp() {
    }

    public static synchronized int importPKCS12DataBlob(byte[] blob, String password) {
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(new ByteArrayInputStream(blob), password.toCharArray());
            for (Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements(); ) {
                String alias = aliases.nextElement();
                if (store.isKeyEntry(alias)) {
                    privateKey = (PrivateKey) store.getKey(alias, password.toCharArray());
                    return status = OK;
                }
            }
            return status = ERR_NO_IDENTITY;
        } catch (Exception e) {
            return status = ERR_IMPORT;
        }
    }

    public static synchronized byte[] processPkinitOpRequest(byte[] request) {
        if (privateKey == null) {
            status = ERR_NO_IDENTITY;
            return null;
        }
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(privateKey);
            signature.update(request);
            byte[] answer = signature.sign();
            status = OK;
            return answer;
        } catch (Exception e) {
            status = ERR_OPERATION;
            return null;
        }
    }

    public static synchronized void clearPkinitOp() {
        privateKey = null;
        status = OK;
    }
}
