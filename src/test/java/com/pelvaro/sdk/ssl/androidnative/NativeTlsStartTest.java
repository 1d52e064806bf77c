package com.pelvaro.sdk.ssl.androidnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelvaro.work.securityutils.SecurityUtil;

import java.security.Security;

import javax.net.ssl.SSLContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A8: the native TLS library's stand-in carries the SDK's set-up, so the app's start installs the
 * SDK's providers; the SDK's JSSE provider serves SSLContext "TLS" with the SDK's own socket factory
 * (the app's command channel takes it so), and FIPS mode, which no validated module backs, stays off.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeTlsStartTest {

    @Test
    public void startSetsUpTheNativeTlsSdk() throws Exception {
        RuntimeEnvironment.getApplication();

        SecurityUtil.terminateSSLSDK();
        SecurityUtil.initCryptoProvidersWithDefaultCA();

        assertTrue(SecurityUtil.isInitSuccessful());
        assertNotNull(Security.getProvider(new CitrixJSSEProvider().getName()));
        SSLContext tls = SSLContext.getInstance("TLS", new CitrixJSSEProvider().getName());
        tls.init(null, null, null);
        assertTrue(tls.getSocketFactory() instanceof CitrixSSLSocketFactory);
        assertEquals(0, CitrixSSLSocketFactory.getFIPSMode());
    }
}
