/*
 * Parses soft-token import links. The token is the percent-decoded ctfData query parameter, null
 * when that parameter is absent, and a string that is not a valid URI is refused by the
 * constructor.
 */
package com.pelvaro.work.uriparsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.URISyntaxException;

/** The soft-token import link: the token travels in its ctfData parameter. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ImportRSATokenUriParserTest {

    @Test
    public void tokenComesFromCtfData() throws Exception {
        // %2B decodes to + and %3D to =, giving AB+12=; the other parameter is ignored.
        assertEquals("AB+12=", new ImportRSATokenUriParser("com.rsa.securid://ctf?ctfData=AB%2B12%3D&x=1").getToken());
        assertNull(new ImportRSATokenUriParser("com.rsa.securid://ctf?x=1").getToken());
    }

    @Test(expected = URISyntaxException.class)
    public void malformedLinkIsRefused() throws Exception {
        // The raw space makes the string an invalid URI, so the constructor throws
        // URISyntaxException.
        new ImportRSATokenUriParser("com.rsa.securid://ctf?ctfData=a b");
    }
}
