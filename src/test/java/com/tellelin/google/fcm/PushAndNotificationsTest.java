package com.tellelin.google.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.pelvaro.work.common.WorkUtils;
import com.tellelin.communication.KernelService;
import com.tellelin.gui.NPNotification;
import com.tellelin.gui.NotificationActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;

/** M8: a push message makes the enrolled agent fetch its policies; the server's text is posted as a notification. */
@RunWith(RobolectricTestRunner.class)
public class PushAndNotificationsTest {
    private Application context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        KernelService.shtp = null;
        com.melveren.npcommon.services.ServiceDataHandler.isClient = false;
    }

    @Test
    public void pushMessageStartsTheEnrolledAgentButNotInAppOnlyMode() throws Exception {
        // enrolled: the agent's certificate store exists
        com.tellelin.certificate.Cert.setPaths(context);
        java.lang.reflect.Field store = com.tellelin.certificate.Cert.class.getDeclaredField("PDA_STORE");
        store.setAccessible(true);
        File pda = new File((String) store.get(null));
        pda.getParentFile().mkdirs();
        pda.createNewFile();
        try {
            FCM service = Robolectric.buildService(FCM.class).create().get();
            service.onMessageReceived(new RemoteMessage(Collections.singletonMap("cmd", "sync"), null));
            Intent started = shadowOf(context).getNextStartedService();
            assertEquals(KernelService.class.getName(), started.getComponent().getClassName());
            assertTrue(started.getBooleanExtra("up", false));

            WorkUtils.setServerMode(context, "MAM");
            service.onMessageReceived(new RemoteMessage(Collections.singletonMap("cmd", "sync"), null));
            assertNull(shadowOf(context).getNextStartedService());
        } finally {
            // the store's path is kept for the process: later tests start unenrolled
            pda.delete();
        }
    }

    @Test
    public void serverTextIsPostedOnTheServerChannelWithItsSound() {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NPNotification.serverNotification(context, "Chime.wav;Your device will be updated tonight");

        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Your device will be updated tonight",
                posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("android.resource://" + context.getPackageName() + "/raw/chime",
                manager.getNotificationChannel(posted.getChannelId()).getSound().toString());
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(NotificationActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("Your device will be updated tonight", tap.getStringExtra("text"));
    }

    @Test
    public void serverTextsLeaveTheFixedIdNotificationsInPlace() {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NPNotification.createNotification(context, "Camera disabled by policy", new Intent(context, NotificationActivity.class),
                NPNotification.CAMERA_POLICY_ID);
        for (int i = 0; i < 4; i++) {
            NPNotification.serverNotification(context, "Message " + i);
        }
        assertEquals("Camera disabled by policy", shadowOf(manager).getNotification(NPNotification.CAMERA_POLICY_ID)
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    private static com.melveren.npcommon.services.SimpleRequestCommand reply() throws Exception {
        java.nio.ByteBuffer packet = KernelService.shtp.getPendingPacket();
        byte[] bytes = new byte[packet.remaining()];
        packet.get(bytes);
        com.melveren.npcommon.DynamicDataHandler ddh = new com.melveren.npcommon.DynamicDataHandler();
        new com.melveren.npcommon.Packet(ddh).read(new java.io.ByteArrayInputStream(bytes));
        return ((com.melveren.npcommon.services.SimpleRequestServiceHandler) ddh.getDataHandler()).getCmdList().get(0);
    }

    @Test
    public void serverAskedRegistrationAnswersTheTokenOnlyWithThePushServices() throws Exception {
        com.melveren.npcommon.services.ServiceDataHandler.isClient = true;
        KernelService.shtp = new com.tellelin.communication.SHTP(context);

        FCM.register(context, "4711");
        com.melveren.npcommon.services.SimpleRequestCommand refused = reply();
        assertEquals(10, refused.getFunctionCode());
        assertEquals(1, refused.getResult());

        for (String platform : new String[] {"com.android.vending", "com.google.android.gms"}) {
            android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
            info.packageName = platform;
            shadowOf(context.getPackageManager()).installPackage(info);
        }
        while (KernelService.shtp.getPendingPacket() != null) {
            // earlier answers
        }
        FCM.register(context, "4711");
        com.melveren.npcommon.services.SimpleRequestCommand answer = reply();
        assertEquals(0, answer.getResult());
        String token = new org.json.JSONObject(new String(answer.getBuffer(), "UTF-8")).getString("gcmRegId");
        assertEquals(com.google.firebase.iid.FirebaseInstanceId.getInstance().getToken("4711", "FCM"), token);
    }

    @Test
    public void registrationAnswersTheServerOnce() throws Exception {
        com.melveren.npcommon.services.ServiceDataHandler.isClient = true;
        KernelService.shtp = new com.tellelin.communication.SHTP(context);
        for (String platform : new String[] {"com.android.vending", "com.google.android.gms"}) {
            android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
            info.packageName = platform;
            shadowOf(context.getPackageManager()).installPackage(info);
        }
        FCM.register(context, "4711");
        assertEquals(0, reply().getResult());
        assertNull(KernelService.shtp.getPendingPacket());
    }
}
