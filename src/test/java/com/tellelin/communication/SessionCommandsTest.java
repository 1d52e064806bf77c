package com.tellelin.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.melveren.npcommon.services.SessionServiceHandler;
import com.pelvaro.work.activities.ConnectionState;
import com.pelvaro.work.common.WorkUtils;
import com.tellelin.R;
import com.tellelin.certificate.Cert;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;


/**
 * M2: the server's session commands (disconnect, disconnect and resume, refused credentials, a certificate
 * that cannot be installed during enrollment or renewal), handed to ProcessPacketService as KernelService's communication
 * thread hands them over; its answer tells the thread whether to keep reading.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionCommandsTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final RecordingShtp shtp = new RecordingShtp(ctx);
    private final ConnectionState state = KernelService.connectionState;

    @After
    public void agentStopped() {
        KernelService.connectionState = state;
    }


    private static SessionServiceHandler session(int code) {
        SessionServiceHandler s = new SessionServiceHandler();
        s.setCommandCode(code);
        return s;
    }

    @Test
    public void disconnectEndsTheChannelAndResumeAsksForANewOne() throws Exception {
        assertFalse("the thread stops reading", shtp.process(session(2)));
        assertFalse(shtp.bResumeNow);

        int counted = shtp.packetReceived;
        assertFalse(shtp.process(session(3)));
        assertTrue("the channel is resumed", shtp.bResumeNow);
        assertEquals("the request is not counted", counted - 1, shtp.packetReceived);
        assertTrue(shtp.sent.isEmpty());
    }

    @Test
    public void refusedCredentialsLeaveTheChannelAnonymousAndWarnTheUser() throws Exception {
        KernelService.connectionState = ConnectionState.STATE_CONNECTED;
        assertTrue("the channel is kept", shtp.process(session(4)));
        assertEquals(ConnectionState.STATE_ANONYMOUS, KernelService.connectionState);

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        String warning = ctx.getString(R.string.connection_warning);
        boolean shown = false;
        for (Notification n : Shadows.shadowOf(nm).getAllNotifications()) {
            CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
            shown |= text != null && warning.equals(text.toString());
        }
        assertTrue("the user is told the credentials were refused", shown);
    }

    @Test
    public void firstCertificateThatCannotBeInstalledIsNotReportedAsEnrolled() throws Exception {
        Cert.deleteCerts(ctx); // no certificate of an earlier test
        KernelService.enrollPendingQueueWithStatus.clear();
        SessionServiceHandler install = session(5);
        install.setCertificate("-----BEGIN CERTIFICATE-----\nbm90IGEgY2VydGlmaWNhdGU=\n-----END CERTIFICATE-----\n");
        assertFalse("the channel is dropped to reconnect", shtp.process(install));
        assertFalse(Cert.haveCerts(ctx));
        assertNull("enrollment is not told of a certificate", KernelService.enrollPendingQueueWithStatus.poll());
    }

    @Test
    public void renewedCertificateThatCannotBeInstalledIsAskedForAgain() throws Exception {
        Cert.deleteCerts(ctx); // no certificate of an earlier test
        KernelService.enrollPendingQueueWithStatus.clear();
        WorkUtils.setFtuComplete(ctx, true); // enrolled: this is a renewal
        try {
            SessionServiceHandler install = new SessionServiceHandler();
            install.setCommandCode(5);
            install.setCertificate("-----BEGIN CERTIFICATE-----\nbm90IGEgY2VydGlmaWNhdGU=\n-----END CERTIFICATE-----\n");
            assertFalse("the channel is dropped to reconnect", shtp.process(install));
            assertTrue(shtp.bReconnectNow);
            assertFalse(Cert.haveCerts(ctx));
            assertTrue("the next connection renews again", KernelService.isForceRenewCertFlagged());
            assertNull("enrollment is not told of a certificate", KernelService.enrollPendingQueueWithStatus.poll());
        } finally {
            KernelService.setForceRenewCert(false);
            WorkUtils.setFtuComplete(ctx, false);
        }
    }
}
