package com.pelvaro.sdk.ssl.androidnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.pelvaro.work.securityutils.SecurityUtil;

import java.security.Security;

import javax.net.ssl.SSLContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A8: the native TLS library has none of its methods here, so the SDK's set-up fails when the app
 * starts; the app goes on without the SDK's providers and TLS stays with the platform's provider.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeTlsFallbackTest {

    @Test
    public void startWithoutNativeTlsKeepsThePlatformProvider() throws Exception {
        RuntimeEnvironment.getApplication();
        String platformTls = SSLContext.getInstance("TLS").getProvider().getName();

        try {
            SecurityUtil.initCryptoProvidersWithDefaultCA();
            fail("the native SDK set up without its library");
        } catch (RuntimeException expected) {
            assertEquals(UnsatisfiedLinkError.class, expected.getCause().getClass());
        }

        assertFalse(SecurityUtil.isInitSuccessful());
        assertNull(Security.getProvider(new CitrixJSSEProvider().getName()));
        assertEquals(platformTls, SSLContext.getInstance("TLS").getProvider().getName());
    }
}
