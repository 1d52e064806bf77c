package com.cisco.anyconnect.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Provider;
import java.security.Security;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

@RunWith(RobolectricTestRunner.class)
public class AnyConnectSslUtilTest {
    private final Provider[] providers = Security.getProviders();
    private final SSLSocketFactory platformDefault = HttpsURLConnection.getDefaultSSLSocketFactory();

    /** The util makes its factory every HTTPS connection's default: the next tests get the platform's back. */
    @After
    public void tearDown() {
        HttpsURLConnection.setDefaultSSLSocketFactory(platformDefault);
        AnyConnectSslUtil.sInstance = null;
        for (Provider provider : Security.getProviders()) {
            Security.removeProvider(provider.getName());
        }
        for (Provider provider : providers) {
            Security.addProvider(provider);
        }
    }

    @Test
    public void socketsSpeakTls12WithForwardSecretSuites() throws Exception {
        // the device's own TLS first, as in a process where the TLS SDK's provider is not set up
        Provider platform = Security.getProvider("Conscrypt");
        Security.removeProvider(platform.getName());
        Security.insertProviderAt(platform, 1);
        SSLSocket socket = (SSLSocket) AnyConnectSslUtil.getInstance(RuntimeEnvironment.getApplication())
                .getSocketFactory().createSocket();
        List<String> protocols = Arrays.asList(socket.getEnabledProtocols());
        assertTrue(protocols.contains("TLSv1.2"));
        assertFalse(protocols.contains("TLSv1.1"));
        assertFalse(protocols.contains("TLSv1"));
        assertTrue(Arrays.asList(socket.getEnabledCipherSuites()).contains("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"));
        socket.close();
    }
}
