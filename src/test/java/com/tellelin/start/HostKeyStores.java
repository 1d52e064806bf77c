package com.tellelin.start;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.security.Security;

/**
 * The host JVM's key store properties, set for a test as a device has them and put back after it:
 * the platform's default key store type and the javax.net.ssl trust store.
 */
public final class HostKeyStores {
    private static final String KEYSTORE_TYPE = "keystore.type";
    private static final String[] TRUST_STORE = {"javax.net.ssl.trustStore", "javax.net.ssl.trustStoreType",
            "javax.net.ssl.trustStorePassword"};

    private final String keystoreType = Security.getProperty(KEYSTORE_TYPE);
    private final String[] trustStore = new String[TRUST_STORE.length];

    private HostKeyStores() {
        for (int i = 0; i < TRUST_STORE.length; i++) {
            trustStore[i] = System.getProperty(TRUST_STORE[i]);
        }
    }

    /** The properties as they are now, to be put back by {@link #restore}. */
    public static HostKeyStores save() {
        return new HostKeyStores();
    }

    /** The platform's default key store type, BKS (the host JVM's PKCS12 refuses the app's key passwords). */
    public static HostKeyStores useDeviceKeyStoreType() {
        HostKeyStores saved = save();
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        Security.setProperty(KEYSTORE_TYPE, "BKS");
        return saved;
    }

    /** Clients that read the default trust store read the host's own CA file (the JDK's), in its own type. */
    public void useHostTrustStore() {
        System.setProperty(TRUST_STORE[1], keystoreType);
    }

    /** The default trust store is this key store file (a device's CA store). */
    public void useTrustStore(String path, String type, String password) {
        System.setProperty(TRUST_STORE[0], path);
        System.setProperty(TRUST_STORE[1], type);
        System.setProperty(TRUST_STORE[2], password);
    }

    /** Puts the properties back as they were saved. */
    public void restore() {
        Security.setProperty(KEYSTORE_TYPE, keystoreType);
        for (int i = 0; i < TRUST_STORE.length; i++) {
            if (trustStore[i] == null) {
                System.clearProperty(TRUST_STORE[i]);
            } else {
                System.setProperty(TRUST_STORE[i], trustStore[i]);
            }
        }
    }
}
