package com.pelvaro.MAM.Android.AuthSSO.csreq;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;

import standin.auth.Certificates;

public class CtxX509TrustManagerTest {

    /** A server that only the application's trust managers know is trusted when no certificate was user-accepted. */
    @Test
    public void applicationTrustManagersAreAskedWithoutUserAcceptedCertificates() throws Exception {
        X509Certificate server = Certificates.ca("CN=App Server, O=Example Apps", Certificates.keys());
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        store.load(null, null);
        store.setCertificateEntry("server", server);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        TrustManager[] app = tmf.getTrustManagers();

        new CtxX509TrustManager(null, app).checkServerTrusted(new X509Certificate[] {server}, "RSA");
    }
}
