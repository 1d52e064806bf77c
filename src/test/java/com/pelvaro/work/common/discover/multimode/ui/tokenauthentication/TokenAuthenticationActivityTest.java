/*
 * Drives the multi-mode token login screen end to end against a local TLS store server. setUp
 * starts the server with one known token for alice and sets up the TLS SDK with the certificate
 * read back from the server's construction. Each test goes through typeTokenAndLogIn: it starts
 * the screen through the authentication provider's start-UI function, types a token, taps login,
 * then pumps the main looper until the screen finishes or shows its error. Replies the screen
 * sends back through the Messenger collect in replies, which both tests inspect afterwards.
 */
package com.pelvaro.work.common.discover.multimode.ui.tokenauthentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.TextView;

import com.pelvaro.sdk.ssl.androidnative.CitrixSSLSocketFactory;
import com.pelvaro.work.authcontroller.AuthToUIData.DisplayMode;
import com.pelvaro.work.common.discover.multimode.authentication.AuthenticationConfigurationParams;
import com.pelvaro.work.common.discover.multimode.authentication.BlockingAuthenticationProvider;
import com.pelvaro.work.common.discover.multimode.authentication.token.LoginResponse;
import com.pelvaro.work.customviews.PasswordTextCustom;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.securityutils.SecurityUtil;
import com.tellelin.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.services.StoreServerStandIn;

/**
 * The multi-mode token login screen, started with the intent the app sends, posts the user name and
 * the typed token over the TLS SDK to a server on 127.0.0.1: a good token closes the screen and hands
 * the server's token back; a bad one shows the error and hands nothing back.
 */
@RunWith(RobolectricTestRunner.class)
public class TokenAuthenticationActivityTest {
    /**
     * Built fresh in setUp and closed in tearDown. Its loginTokens decide which typed token is
     * accepted, and its tokens map records each token it issues together with the user it names.
     */
    private StoreServerStandIn server;
    private final List<Message> replies = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // One-slot array handed to the server's construction; the certificate is read back from it
        // as ca[0] for the SDK setup below.
        byte[][] ca = new byte[1][];
        server = new StoreServerStandIn(0, StoreServerStandIn.loopbackTls(ca));
        // The only accepted pair is user alice with token 493817, so typing anything else, such as
        // 000000, is refused.
        server.loginTokens.put("alice", "493817");
        RuntimeEnvironment.getApplication();
        SecurityUtil.initCryptoProvidersWithDefaultCA();
        CitrixSSLSocketFactory.setupSSLSDK(0, new Object[] {ca[0]});
        CitrixSSLSocketFactory.getSocketFactory().clearTrustManagers();
    }

    @After
    public void tearDown() {
        server.close();
        // Runs setupSSLSDK again without the certificate argument that setUp passed.
        CitrixSSLSocketFactory.setupSSLSDK(0);
    }

    @Test
    public void aGoodTokenLogsInAndHandsBackTheServersToken() throws Exception {
        TokenAuthenticationActivity activity = typeTokenAndLogIn("493817");

        assertTrue(activity.isFinishing());
        // Exactly one reply arrives, with what 1 and a LoginResponse under AUTHENTICATION_RESULT.
        // Looking its JWT up in server.tokens gives alice, so the token handed back is one the
        // server issued for her.
        assertEquals(1, replies.size());
        assertEquals(1, replies.get(0).what);
        LoginResponse response = replies.get(0).getData().getParcelable("AUTHENTICATION_RESULT");
        assertEquals("alice", server.tokens.get(response.getJwtToken()));
    }

    @Test
    public void aBadTokenIsRefused() throws Exception {
        TokenAuthenticationActivity activity = typeTokenAndLogIn("000000");

        assertFalse(activity.isFinishing());
        assertTrue(replies.isEmpty());
        TextView error = activity.findViewById(R.id.error);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(activity.getString(R.string.incorrect_credentials), error.getText().toString());
        // The refused attempt left no issued token on the server.
        assertTrue(server.tokens.isEmpty());
    }

    private TokenAuthenticationActivity typeTokenAndLogIn(String token) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Each message is copied with Message.obtain because the looper recycles a message once
        // its handler returns, which would clear the fields the assertions read later.
        Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), m -> {
            replies.add(Message.obtain(m));
            return true;
        }));
        // Connects to the server's own address as alice, in token-only display mode.
        AuthenticationConfigurationParams params = new AuthenticationConfigurationParams(server.getAddress(),
                "alice", false, null, DisplayMode.MDM_TOKEN_ONLY, R.string.credentials_message, null, null);
        // The screen is built from the intent the provider actually started rather than a
        // hand-made one, so it gets whatever extras the provider packs.
        new BlockingAuthenticationProvider(Logger.getLogger("test")).getStartUiFunction().invoke(app, params, messenger);
        Intent sent = shadowOf(app).getNextStartedActivity();
        TokenAuthenticationActivity activity =
                Robolectric.buildActivity(TokenAuthenticationActivity.class, sent).setup().get();

        ((PasswordTextCustom) activity.findViewById(R.id.token)).setText(token);
        activity.findViewById(R.id.login).performClick();
        TextView error = activity.findViewById(R.id.error);
        // Login completes asynchronously, so the loop alternates draining the main looper and
        // sleeping 50 ms. It stops once the screen is finishing or the error is visible, and gives
        // up after 30 seconds.
        long end = System.currentTimeMillis() + 30000;
        while (!activity.isFinishing() && error.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One more drain runs anything posted after the loop's last check, such as the Messenger's
        // reply reaching the handler that fills replies.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
