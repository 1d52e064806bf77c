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
 * SDK's providers; the SDK's JSSE provider registers no services, so SSLContext stays the platform's,
 * and FIPS mode, which no validated module backs, stays off.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeTlsStartTest {

    @Test
    public void startSetsUpTheNativeTlsSdk() throws Exception {
        RuntimeEnvironment.getApplication();
        String platformTls = SSLContext.getInstance("TLS").getProvider().getName();

        SecurityUtil.terminateSSLSDK();
        SecurityUtil.initCryptoProvidersWithDefaultCA();

        assertTrue(SecurityUtil.isInitSuccessful());
        assertNotNull(Security.getProvider(new CitrixJSSEProvider().getName()));
        assertEquals(platformTls, SSLContext.getInstance("TLS").getProvider().getName());
        assertEquals(0, CitrixSSLSocketFactory.getFIPSMode());
    }
}
