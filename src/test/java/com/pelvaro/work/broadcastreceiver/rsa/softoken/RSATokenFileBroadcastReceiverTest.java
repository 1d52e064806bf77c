/*
 * The test never hard-codes the action string. It learns the action from a first broadcast that no
 * receiver hears, then registers the receiver for that action, and a second send must run the
 * receiver's refresh callback exactly once.
 */
package com.pelvaro.work.broadcastreceiver.rsa.softoken;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** U13: the token-file refresh broadcast reaches the receiver, which tells its soft-token holder to refresh. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RSATokenFileBroadcastReceiverTest {

    @Test
    public void refreshBroadcastRefreshesTheSoftToken() {
        Application app = RuntimeEnvironment.getApplication();
        // No receiver exists yet; this send only leaves an intent in the shadow's broadcast list
        // to read the action from.
        RSATokenFileBroadcastReceiver.sendRSATokenFileRefreshBroadcast(app);
        String action = shadowOf(app).getBroadcastIntents().get(0).getAction();

        // A one-element array lets the lambda count calls, since a local captured by a lambda must
        // be effectively final.
        final int[] refreshes = new int[1];
        app.registerReceiver(new RSATokenFileBroadcastReceiver(() -> refreshes[0]++), new IntentFilter(action),
                Context.RECEIVER_NOT_EXPORTED);
        RSATokenFileBroadcastReceiver.sendRSATokenFileRefreshBroadcast(app);
        // Delivery to registered receivers is posted to the main looper, so the count stays 0
        // until it is idled.
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly 1: the first broadcast went out before registration and is not counted.
        assertEquals(1, refreshes[0]);
    }
}
