package com.pelvaro.auth.impl.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.exceptions.FormatException;
import com.pelvaro.auth.exceptions.ProtocolException;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The store's 401 answer that starts an authorised request's logon (A1): the token challenge in
 * WWW-Authenticate tells where to ask for a token and for which service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AuthChallengeTest {

    private static final String CHALLENGE = "CitrixAuth realm=\"store.example.test\", reqtokentemplate=\"\","
            + " reason=\"notoken\", locations=\"https://store.example.test/Citrix/Store/auth/token\","
            + " serviceroot-hint=\"https://store.example.test/Citrix/Store\"";

    private static AMUrl resource() throws Exception {
        return new AMUrl("https://store.example.test/Citrix/Store/resources/v2");
    }

    @Test
    public void challengeNamesTheTokenServiceAndTheService() throws Exception {
        Header[] headers = {new BasicHeader("WWW-Authenticate", "Basic realm=\"x\""),
                new BasicHeader("www-authenticate", CHALLENGE)};

        AuthChallenge challenge = AuthChallenge.extractAuthChallengeIfPresent(headers, resource());

        assertEquals("store.example.test", challenge.getServiceRealm());
        assertEquals("", challenge.getRtt());
        assertEquals("notoken", challenge.getReason());
        assertEquals("https://store.example.test/Citrix/Store/auth/token", challenge.getTokenServiceLocation().toString());
        assertEquals("https://store.example.test/Citrix/Store", challenge.getServiceRootHint().toString());
    }

    @Test
    public void challengeWithATokenTemplateIsTaken() throws Exception {
        Header[] headers = {new BasicHeader("WWW-Authenticate",
                CHALLENGE.replace("reqtokentemplate=\"\"", "reqtokentemplate=\"store-template\""))};

        assertEquals("store-template", AuthChallenge.extractAuthChallengeIfPresent(headers, resource()).getRtt());
    }

    @Test
    public void answerWithoutTokenChallengeHasNone() throws Exception {
        Header[] headers = {new BasicHeader("WWW-Authenticate", "Negotiate")};

        assertNull(AuthChallenge.extractAuthChallengeIfPresent(headers, resource()));
    }

    @Test
    public void malformedOrRepeatedChallengesAreRefused() throws Exception {
        try {
            AuthChallenge.extractAuthChallengeIfPresent(new Header[] {
                    new BasicHeader("WWW-Authenticate", CHALLENGE + ", colour=\"blue\"")}, resource());
            fail("an unknown attribute was taken");
        } catch (FormatException expected) {
        }
        try {
            AuthChallenge.extractAuthChallengeIfPresent(new Header[] {
                    new BasicHeader("WWW-Authenticate", CHALLENGE), new BasicHeader("WWW-Authenticate", CHALLENGE)}, resource());
            fail("two challenges were taken");
        } catch (ProtocolException expected) {
        }
    }
}
