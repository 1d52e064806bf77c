package com.pelvaro.sdk.keystore;

import java.security.PrivateKey;

/**
 * A client identity from the Android key chain: the DER encoding of its leaf certificate and its
 * private key (which may not be exportable, see CitrixKeyChain.sign).
 */
public class CitrixKeyChainIdentity {
    private final byte[] certificate;
    private final PrivateKey privateKey;

    public CitrixKeyChainIdentity(byte[] certificate, PrivateKey privateKey) {
        this.certificate = certificate;
        this.privateKey = privateKey;
    }

    public byte[] getCertificate() {
        return certificate;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }
}
