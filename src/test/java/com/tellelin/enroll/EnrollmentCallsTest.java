package com.tellelin.enroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pelvaro.work.security.GenericSecretVault;
import com.tellelin.enroll.checklogin.CheckLoginParams;
import com.tellelin.enroll.checklogin.UserStatus;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import standin.mdm.ManagementServerStandIn;

/** M4: the enrollment calls (check login, server information, terms) against the management server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EnrollmentCallsTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private ManagementServerStandIn server;
    private ExecutorService background;

    @Before
    public void setUp() throws Exception {
        server = new ManagementServerStandIn(0, "zdm", "alice", "secret");
        background = Executors.newSingleThreadExecutor();
    }

    @After
    public void tearDown() {
        background.shutdownNow();
        server.close();
    }

    // the enrollment calls are blocking network calls, refused on the main thread
    private <T> T inBackground(Callable<T> call) throws Exception {
        return background.submit(call).get(60, TimeUnit.SECONDS);
    }

    private UserStatus checkLogin(String password) throws Exception {
        CheckLoginParams params = new CheckLoginParams.Builder().withHost("127.0.0.1").withPort(server.getPort())
                .withSsl(false).withCheckCert(false).withTenant("zdm").withUser("alice").withPwd(password).build();
        return inBackground(() -> EnrollUtil.checkLogin(context, params)).getUserStatus();
    }

    @Test
    public void checkLoginAnswersWhatTheServerDecides() throws Exception {
        assertEquals(UserStatus.AUTHORIZED, checkLogin("secret"));
        assertEquals(UserStatus.DENIED, checkLogin("wrong"));
    }

    @Test
    public void checkLoginTakesAnAuthCodeOnceTheFirstStoredCodeIsUsed() throws Exception {
        GenericSecretVault.deleteItem(context, GenericSecretVault.AUTHCODE1);
        CheckLoginParams params = new CheckLoginParams.Builder().withHost("127.0.0.1").withPort(server.getPort())
                .withSsl(false).withCheckCert(false).withTenant("zdm").withTokenType(2)
                .withToken(server.authorizationCode("alice")).build();
        assertEquals(UserStatus.AUTHORIZED, inBackground(() -> EnrollUtil.checkLogin(context, params)).getUserStatus());
    }

    @Test
    public void checkLoginBodyKeepsAPasswordWithFormCharacters() {
        ArrayList<BasicNameValuePair> form = new ArrayList<>();
        form.add(new BasicNameValuePair("login", "alice"));
        form.add(new BasicNameValuePair("password", "a&b=c+d%e f"));
        List<NameValuePair> sent = URLEncodedUtils.parse(EnrollUtil.constructCheckLoginContent(form), StandardCharsets.UTF_8);
        assertEquals(2, sent.size());
        assertEquals("a&b=c+d%e f", sent.get(1).getValue());
    }

    @Test
    public void serverInfoAndTermsAreFetched() throws Exception {
        String info = inBackground(() -> EnrollUtil.fetchGetServerInfo(context, "127.0.0.1", server.getPort(), false, "zdm"));
        assertTrue(info, info.contains("<server_mode>LIC_MODE_MDM</server_mode>"));
        assertEquals(Boolean.TRUE, EnrollUtil.parseEnrollModesAndSharedWorkProperties(context, info)
                .get(EnrollUtil.KEY_ENROLL_MODE_UNIQUE_KEY));

        File terms = inBackground(() -> EnrollUtil.getEndUserTermsPolicy(context, "127.0.0.1", server.getPort(),
                false, "zdm", "alice"));
        assertNotNull("the terms were not fetched", terms);
        assertEquals(ManagementServerStandIn.TERMS_PDF,
                new String(Files.readAllBytes(terms.toPath()), StandardCharsets.ISO_8859_1));
        assertTrue(server.requests.contains("POST /zdm/cxf/endusertermspolicy"));
    }
}
