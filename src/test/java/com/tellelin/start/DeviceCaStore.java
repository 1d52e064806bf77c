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
    private final Provider[] providers = Security.getProviders();
    private final HostKeyStores keyStores = HostKeyStores.save();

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
        device.keyStores.useTrustStore(file.getPath(), "PKCS12", "changeit");
        // the app's start sets the SDK up and puts its providers first
        SecurityUtil.terminateSSLSDK();
        Security.removeProvider(new CitrixJSSEProvider().getName());
        SecurityUtil.initCryptoProvidersWithDefaultCA();
        return device;
    }

    /** The providers' order as the tests before found it: the host's own TLS may stand before the SDK's. */
    @Override
    public void close() {
        keyStores.restore();
        CitrixSSLSocketFactory.setupSSLSDK(0);
        for (Provider provider : Security.getProviders()) {
            Security.removeProvider(provider.getName());
        }
        for (Provider provider : providers) {
            Security.addProvider(provider);
        }
    }
}
