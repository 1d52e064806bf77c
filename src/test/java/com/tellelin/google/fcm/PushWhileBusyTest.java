package com.tellelin.google.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.pelvaro.work.activities.ConnectionState;
import com.tellelin.certificate.Cert;
import com.tellelin.communication.KernelService;
import com.tellelin.communication.SHTP;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;

/**
 * M8: a push message that arrives while the connected agent is busy with a file transfer does not break the
 * transfer off: the policy refresh waits until it is safe, and a push after the transfer starts the agent.
 */
@RunWith(RobolectricTestRunner.class)
public class PushWhileBusyTest {

    @Test
    public void pushDuringATransferWaitsForItsEnd() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // enrolled: the agent's certificate store exists
        Cert.setPaths(context);
        java.lang.reflect.Field store = Cert.class.getDeclaredField("PDA_STORE");
        store.setAccessible(true);
        File pda = new File((String) store.get(null));
        pda.getParentFile().mkdirs();
        pda.createNewFile();
        ConnectionState state = KernelService.connectionState;
        try {
            // connected, a file coming in from the server
            KernelService.connectionState = ConnectionState.STATE_CONNECTED;
            KernelService.shtp = new SHTP(context);
            KernelService.putFileUnderway = true;
            FCM service = Robolectric.buildService(FCM.class).create().get();
            service.onMessageReceived(new RemoteMessage(Collections.singletonMap("cmd", "sync"), null));
            assertNull("the transfer is not broken off", shadowOf(context).getNextStartedService());

            KernelService.putFileUnderway = false;
            service.onMessageReceived(new RemoteMessage(Collections.singletonMap("cmd", "sync"), null));
            Intent started = shadowOf(context).getNextStartedService();
            assertEquals(KernelService.class.getName(), started.getComponent().getClassName());
        } finally {
            // later tests start unenrolled, with no agent and no refresh waiting
            pda.delete();
            KernelService.setShouldReconnectOnceIsSafe(false);
            KernelService.putFileUnderway = false;
            KernelService.connectionState = state;
        }
    }
}
