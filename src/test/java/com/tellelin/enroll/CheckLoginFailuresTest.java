package com.tellelin.enroll;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.pelvaro.work.common.discover.multimode.utils.Success;
import com.pelvaro.work.shareddevice.SharedDevice;
import com.tellelin.enroll.checklogin.CheckLoginParams;
import com.tellelin.enroll.checklogin.LoginStatusParser;
import com.tellelin.enroll.checklogin.UserStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import standin.mdm.ManagementServerStandIn;
import standin.services.StoreServerStandIn;

/**
 * M4: the check-login outcomes other than a plain yes or no: a server without the call, no server, a server
 * whose certificate the device does not trust, and the answers that refuse an authorized user.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckLoginFailuresTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private ManagementServerStandIn server;

    @After
    public void tearDown() {
        background.shutdownNow();
        if (server != null) {
            server.close();
        }
        // as enrollment leaves a user without shared mode
        SharedDevice.setStatus(context, 0);
    }

    /** The check as the enrollment screen runs it, off the main thread (blocking network calls). */
    private UserStatus checkLogin(int port, boolean ssl, String tenant) throws Exception {
        CheckLoginParams params = new CheckLoginParams.Builder().withHost("127.0.0.1").withPort(port)
                .withSsl(ssl).withCheckCert(ssl).withTenant(tenant).withUser("alice").withPwd("secret").build();
        return background.submit(() -> EnrollUtil.checkLogin(context, params)).get(90, TimeUnit.SECONDS).getUserStatus();
    }

    @Test
    public void serverWithoutTheCallOrNoServerAtAll() throws Exception {
        server = new ManagementServerStandIn(0, "zdm", "alice", "secret");
        // the server knows no such tenant, so it has no check-login call there
        assertEquals(UserStatus.NOTSUPPORTED, checkLogin(server.getPort(), false, "other"));

        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort(); // nothing listens there once closed
        }
        assertEquals(UserStatus.NETWORK_ERROR, checkLogin(closed, false, "zdm"));
    }

    @Test
    public void serverWithAnUntrustedCertificate() throws Exception {
        server = new ManagementServerStandIn(0, StoreServerStandIn.loopbackTls(new byte[1][]), "zdm", "alice", "secret");
        assertEquals(UserStatus.UNTRUSTED, checkLogin(server.getPort(), true, "zdm"));
    }

    @Test
    public void authorizedUserIsStillRefusedForTheServersRequirements() throws Exception {
        LoginStatusParser parser = new LoginStatusParser();
        assertEquals(UserStatus.AE_REQ_NOT_MET, EnrollUtil.getStatus(context, new Success<>(parser.parse(
                "{\"result\":{\"checkLogin\":{\"answer\":true,\"isShared\":false,\"aeReqNotMet\":true,"
                        + "\"deviceLimitExceeded\":true}}}"))));
        assertEquals(UserStatus.DEVICE_LIMIT_EXCEEDED, EnrollUtil.getStatus(context, new Success<>(parser.parse(
                "{\"result\":{\"checkLogin\":{\"answer\":true,\"isShared\":false,\"deviceLimitExceeded\":true}}}"))));

        // a shared device's user is authorized and the device is checked out to them
        assertEquals(UserStatus.AUTHORIZED, EnrollUtil.getStatus(context, new Success<>(parser.parse(
                "{\"result\":{\"checkLogin\":{\"answer\":true,\"isShared\":true}}}"))));
        assertEquals(1, SharedDevice.getStatus(context));
    }
}
