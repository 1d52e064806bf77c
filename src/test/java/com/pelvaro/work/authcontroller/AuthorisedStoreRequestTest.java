package com.pelvaro.work.authcontroller;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.pelvaro.work.webui.WebHttpTask;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.auth.StoreServerStandIn;

/**
 * A1: the web cache's fetch of a store file meets the store's token challenge; the app logs on
 * through the authentication service's forms (the user answers the credential screen the prompt
 * bridge starts), gets a token for the store and retries with it. The next fetch reuses the
 * cached token; sign-out destroys the token.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthorisedStoreRequestTest {

    @Test
    public void challengeLeadsToLogonAndTokenRetryThenTheTokenIsCached() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (StoreServerStandIn store = new StoreServerStandIn(0, "alice", "Secret1")) {
            String url = store.baseUrl() + "/Citrix/Store/resources/v2/icon.png";
            FutureTask<byte[]> fetch = new FutureTask<>(() -> new WebHttpTask(url, null, app).execute());
            Thread job = new Thread(fetch);
            job.start();

            CredentialScreenUser.logOn(app, job, "alice", "Secret1");

            assertEquals("resources of alice at /Citrix/Store/resources/v2/icon.png",
                    new String(fetch.get(60, TimeUnit.SECONDS), StandardCharsets.UTF_8));
            assertEquals(Arrays.asList(
                    "GET /Citrix/Store/resources/v2/icon.png",
                    "POST " + StoreServerStandIn.STORE_TOKEN_PATH,
                    "POST " + StoreServerStandIn.AUTH_TOKEN_PATH,
                    "POST " + StoreServerStandIn.LOGON_START_PATH,
                    "POST " + StoreServerStandIn.LOGON_ATTEMPT_PATH,
                    "POST " + StoreServerStandIn.STORE_TOKEN_PATH,
                    "GET /Citrix/Store/resources/v2/icon.png"), store.requests);

            store.requests.clear();
            String second = store.baseUrl() + "/Citrix/Store/resources/v2/list";
            FutureTask<byte[]> again = new FutureTask<>(() -> new WebHttpTask(second, null, app).execute());
            new Thread(again).start();
            assertEquals("resources of alice at /Citrix/Store/resources/v2/list",
                    new String(again.get(60, TimeUnit.SECONDS), StandardCharsets.UTF_8));
            assertEquals(Arrays.asList("GET /Citrix/Store/resources/v2/list"), store.requests);

            // sign-out destroys the primary token at its token service
            store.requests.clear();
            AuthManagerSingleton.get().logOff();
            assertEquals(Arrays.asList("POST " + StoreServerStandIn.STORE_TOKEN_PATH), store.requests);
        }
    }
}
