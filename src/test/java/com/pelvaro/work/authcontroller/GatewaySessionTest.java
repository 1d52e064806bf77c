package com.pelvaro.work.authcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pelvaro.auth.AuthManRequestParams;
import com.pelvaro.auth.GatewayInfo;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.auth.AccessGatewayStandIn;

/**
 * A2: the address typed at setup is probed as a gateway (as the profile set-up does) and becomes
 * the store's gateway; opening an app through it logs on to the gateway (the user answers the
 * credential screen), and the gateway's one-time URL is returned; the session's cookie is the
 * gateway data for the VPN; sign-out logs off the gateway session.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewaySessionTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void directStoreAgain() {
        AuthManagerSingleton.get().logOff();
        AuthManagerSingleton.updateFtuStore(app, null);
    }

    @Test
    public void detectLogOnTicketAndLogOff() throws Exception {
        AuthManagerSingleton.setActiveStoreId(AuthManagerSingleton.FTU_STORE_ID); // set-up's store, as FTUActivity sets it
        try (AccessGatewayStandIn gateway = new AccessGatewayStandIn(0, "bob", "Pa55word")) {
            DSClientExecutionContext context = new DSClientExecutionContext(null, app);
            AuthManRequestParams params = new AuthManRequestParams();
            params.setStoreId(AuthManagerSingleton.getActiveStoreId());
            params.setCallerContext(new AuthContextParams(context, null));
            GatewayInfo info = AuthManagerSingleton.get().detectGateway(gateway.baseUrl(), params);
            assertEquals(GatewayInfo.GatewayType.NSG, info.getGatewayType());
            assertEquals(GatewayInfo.AuthenticationType.DOMAIN, info.getAuthenticationType());
            AuthManagerSingleton.updateFtuStore(app, info);

            FutureTask<URL> trampoline = new FutureTask<>(() -> AuthManagerUtility.generateTrampolineUrl(
                    AuthManagerSingleton.getActiveStoreId(), "http://apps.example.test/mail/", false, context, true));
            Thread job = new Thread(trampoline);
            job.start();
            CredentialScreenUser.logOn(app, job, "bob", "Pa55word");
            URL oneTime = trampoline.get(60, TimeUnit.SECONDS);

            assertEquals(1, gateway.sessions.size());
            String session = gateway.sessions.keySet().iterator().next();
            HttpURLConnection first = open(oneTime);
            assertEquals(302, first.getResponseCode());
            assertEquals("http://apps.example.test/mail/", first.getHeaderField("Location"));
            assertEquals(404, open(oneTime).getResponseCode());

            AuthManagerUtility.GatewayAuthData data = AuthManagerUtility.getAgAuthDataForStore2(
                    AuthManagerSingleton.getActiveStoreId(), true, false);
            assertTrue(data.getSessionCookie().contains("NSC_AAAC=" + session));
            assertFalse(AuthManagerUtility.canConnectToVpn(data));

            AuthManagerSingleton.get().logOff();
            assertTrue(gateway.sessions.isEmpty());
        }
    }

    private static HttpURLConnection open(URL url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setInstanceFollowRedirects(false);
        return connection;
    }
}
