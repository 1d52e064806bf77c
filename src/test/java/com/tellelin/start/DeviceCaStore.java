package com.tellelin.start;

import com.pelvaro.sdk.ssl.androidnative.CitrixJSSEProvider;
import com.pelvaro.sdk.ssl.androidnative.CitrixSSLSocketFactory;
import com.pelvaro.work.securityutils.SecurityUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateFactory;

/**
 * A CA the company installed on the device, as the TLS SDK sees it. The SDK's set-up without CAs of
 * its own takes the system's CA store; off a device that is the key store the javax.net.ssl.trustStore
 * properties name. close() puts back the properties, the SDK's set-up and the providers' order.
 */
public final class DeviceCaStore implements AutoCloseable {
    private static final String[] TRUST_STORE = {"javax.net.ssl.trustStore", "javax.net.ssl.trustStoreType",
            "javax.net.ssl.trustStorePassword"};
    private final Provider[] providers = Security.getProviders();

    private DeviceCaStore() {}

    /** The CA (DER) in the device's CA store, and the SDK set up again as the app's start does. */
    public static DeviceCaStore trust(byte[] ca) throws Exception {
        DeviceCaStore device = new DeviceCaStore();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("ca", CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(ca)));
        File file = File.createTempFile("cacerts", ".p12");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            store.store(out, "changeit".toCharArray());
        }
        System.setProperty(TRUST_STORE[0], file.getPath());
        System.setProperty(TRUST_STORE[1], "PKCS12");
        System.setProperty(TRUST_STORE[2], "changeit");
        // the app's start sets the SDK up and puts its providers first
        SecurityUtil.terminateSSLSDK();
        Security.removeProvider(new CitrixJSSEProvider().getName());
        SecurityUtil.initCryptoProvidersWithDefaultCA();
        return device;
    }

    /** The providers' order as the tests before found it: the host's own TLS may stand before the SDK's. */
    @Override
    public void close() {
        for (String property : TRUST_STORE) {
            System.clearProperty(property);
        }
        CitrixSSLSocketFactory.setupSSLSDK(0);
        for (Provider provider : Security.getProviders()) {
            Security.removeProvider(provider.getName());
        }
        for (Provider provider : providers) {
            Security.addProvider(provider);
        }
    }
}
