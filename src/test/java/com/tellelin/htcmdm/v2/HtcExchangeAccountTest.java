package com.tellelin.htcmdm.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

/** O6: on an HTC device the Exchange account is made by the device, whose answer comes back by broadcast. */
@RunWith(RobolectricTestRunner.class)
public class HtcExchangeAccountTest {
    private Application app;

    @Before
    public void htcDevice() {
        app = RuntimeEnvironment.getApplication();
        ShadowBuild.setManufacturer("HTC");
    }

    // the caller waits for the device's answer, which the main thread delivers to the result receiver
    public static Throwable onWorker(Runnable work) throws InterruptedException {
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread worker = new Thread(() -> {
            try {
                work.run();
            } catch (Throwable t) {
                failure.set(t);
            }
        });
        worker.start();
        while (worker.isAlive()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            worker.join(50);
        }
        return failure.get();
    }

    @Test
    public void theAccountIsKeptAsManagedOnceTheDeviceConfirmsIt() throws Exception {
        Throwable failure = onWorker(() -> {
            try {
                ExchangeActiveSync.configure(app, "Corporate mail", "alice", "pw", "CORP", "127.0.0.1", true, "eas1");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertEquals(null, failure);
        assertTrue(app.getSharedPreferences(ExchangeActiveSync.PREFS_MANAGED, 0).getBoolean("Corporate mail", false));
    }

    @Test
    public void anAccountWithAShortDescriptionIsKeptAsManagedToo() throws Exception {
        Throwable failure = onWorker(() -> {
            try {
                ExchangeActiveSync.configure(app, "Mail", "bob", "pw", "CORP", "127.0.0.1", true, "eas2");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertEquals(null, failure);
        assertTrue(app.getSharedPreferences(ExchangeActiveSync.PREFS_MANAGED, 0).getBoolean("Mail", false));
    }

    @Test
    public void theDevicesActiveSyncIdArrivesThroughTheResultReceiver() throws Exception {
        ExchangeActiveSync.postActiveSyncIdRequest(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(String.valueOf(ExchangeActiveSync.getActiveSyncId()).startsWith("HTC"));
    }
}
