package com.tellelin.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.melveren.npcommon.NPException;
import com.melveren.npcommon.services.ShellCommand;
import com.melveren.npcommon.services.ShellServiceHandler;
import com.melveren.npcommon.services.SimpleRequestCommand;
import com.melveren.npcommon.services.SimpleRequestServiceHandler;
import com.pelvaro.work.common.WorkUtils;
import com.tellelin.configuration.Shell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * M2: shell commands other than an install (the configuration screen, a code the agent does not serve, a store
 * app asked for again before it is installed) and a batch of simple requests that one bad request cuts short,
 * handed to ProcessPacketService as KernelService's communication thread hands them over.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellAndSimpleRequestsTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final RecordingShtp shtp = new RecordingShtp(ctx);

    private static ShellCommand shell(int code, String path, String data, long reference) {
        ShellCommand c = new ShellCommand(code);
        c.setPath(path);
        c.setParameters("");
        c.setData(data);
        c.setReference(reference);
        return c;
    }

    private ShellCommand shellAnswer(int i) throws Exception {
        return ((ShellServiceHandler) shtp.sentToServer(i).getDataHandler()).getCommand();
    }

    @Test
    public void configurationRequestOpensTheShellScreenWithTheDevicePath() throws Exception {
        assertTrue(shtp.process(new ShellServiceHandler(shell(ShellServiceHandler.GEN_REQUEST, "%99%/files/setup.cfg", null, 12L))));
        Intent screen = Shadows.shadowOf((Application) ctx).getNextStartedActivity();
        assertEquals(Shell.class.getName(), screen.getComponent().getClassName());
        assertEquals(ShellServiceHandler.GEN_REQUEST, screen.getIntExtra("commandCode", -1));
        assertEquals(ctx.getFilesDir().getParent() + "/files/setup.cfg", screen.getStringExtra("path"));
        assertEquals(Long.valueOf(12L), screen.getSerializableExtra("reference"));
        assertTrue("the screen answers", shtp.sent.isEmpty());
    }

    @Test
    public void shellCodeTheAgentDoesNotServeIsAnsweredFailed() throws Exception {
        // an answer sent to the agent as if it were a request
        ShellCommand answer = new ShellCommand(ShellServiceHandler.ANSWER);
        answer.setReference(13L);
        assertTrue(shtp.process(new ShellServiceHandler(answer)));
        assertEquals(1, shellAnswer(0).getStatus());
        assertEquals(Long.valueOf(13L), shellAnswer(0).getReference());
    }

    @Test
    public void storeAppAskedForAgainBeforeItIsInstalledIsForgottenUntilAskedOnceMore() throws Exception {
        String app = "market://details?id=org.example.pendingapp";
        assertTrue(shtp.process(new ShellServiceHandler(shell(ShellServiceHandler.APP_INSTALL_REQUEST, "", app, 41L))));
        assertEquals(app, Shadows.shadowOf((Application) ctx).getNextStartedActivity().getDataString());
        assertTrue(WorkUtils.isGooglePlayAppAddedToSharedPreferences(ctx, "org.example.pendingapp"));

        // asked again, still not installed: no answer, no store page, and the pending entry is dropped
        assertTrue(shtp.process(new ShellServiceHandler(shell(ShellServiceHandler.APP_INSTALL_REQUEST, "", app, 41L))));
        assertNull(Shadows.shadowOf((Application) ctx).getNextStartedActivity());
        assertFalse(WorkUtils.isGooglePlayAppAddedToSharedPreferences(ctx, "org.example.pendingapp"));
        assertTrue(shtp.sent.isEmpty());

        // a third time the store page opens again
        assertTrue(shtp.process(new ShellServiceHandler(shell(ShellServiceHandler.APP_INSTALL_REQUEST, "", app, 41L))));
        assertEquals(app, Shadows.shadowOf((Application) ctx).getNextStartedActivity().getDataString());
        WorkUtils.removeGooglePlayAppFromSharedPreferences(ctx, "org.example.pendingapp");
    }

    private static SimpleRequestCommand request(int function, long id, String buffer) {
        SimpleRequestCommand c = new SimpleRequestCommand(0);
        c.setFunctionCode(function);
        c.setId(id);
        c.setBuffer(buffer.getBytes(StandardCharsets.UTF_8));
        return c;
    }

    @Test
    public void notificationUnderTheNotificationCodeIsShownAndAnswered() throws Exception {
        SimpleRequestCommand n = new SimpleRequestCommand(SimpleRequestServiceHandler.CMD_NOTIFICATION);
        n.setFunctionCode(SimpleRequestServiceHandler.FUNC_NOTIFICATION);
        n.setId(46);
        n.setBuffer("Maintenance window tonight".getBytes(StandardCharsets.UTF_8));
        assertTrue(shtp.process(new SimpleRequestServiceHandler(n)));

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = Shadows.shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Maintenance window tonight", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(46, ((SimpleRequestServiceHandler) shtp.sentToServer(0).getDataHandler()).getCmdList().get(0).getId());
    }

    @Test
    public void pushRegistrationWithoutItsSenderEndsTheBatch() throws Exception {
        final SimpleRequestCommand[] requests = {
            request(5, 43, "Backup starts at noon"),
            request(10, 0, "{\"sender\":\"4711\"}"), // the sender id is named gcmSenderId
            request(5, 44, "Your device will be updated tonight"),
        };
        // the server's packet with the requests back to back
        SimpleRequestServiceHandler batch = new SimpleRequestServiceHandler() {
            @Override
            public byte[] toByteArray() throws NPException {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                for (SimpleRequestCommand r : requests) {
                    byte[] one = new SimpleRequestServiceHandler(r).toByteArray();
                    b.write(one, 0, one.length);
                }
                return b.toByteArray();
            }
        };
        assertTrue(shtp.process(batch));

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> shown = new ArrayList<>();
        for (Notification n : Shadows.shadowOf(nm).getAllNotifications()) {
            shown.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        assertEquals("only the request before the bad one is shown", Arrays.asList("Backup starts at noon"), shown);
        assertEquals(1, shtp.sent.size());
        SimpleRequestCommand ack = ((SimpleRequestServiceHandler) shtp.sentToServer(0).getDataHandler()).getCmdList().get(0);
        assertEquals(43, ack.getId());
        assertNull("no registration", ctx.getSharedPreferences("FileConn", Context.MODE_PRIVATE).getString("SenderId", null));
    }
}
