/*
 * Runs shared-device check-in against a local server on a loopback port, which the FileConn
 * preferences point the app at. The check-in screen starts a credential screen, and the test
 * answers it by sending the typed credentials through the Messenger that screen's intent carries.
 * A rejected log-on brings a second prompt with the unauthorized message, and an accepted one
 * leaves the same user checked in on both server and device. Check-out is called directly with a
 * client execution context; the test checks its code and the device status, first for a different
 * user and then for the checked-in one.
 */
package com.pelvaro.work.shareddevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.pelvaro.work.ServerType;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.tellelin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import standin.services.SharedDeviceServerStandIn;

/**
 * V4/V6: shared-device check-in as the app's menu starts it: the screen asks for the user's
 * credentials, the server checks them, a refusal asks again with the reason, and the accepted user
 * is the device's checked-in user on both sides; check-out as the menu calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedDeviceCheckInTest {

    /**
     * Polls for at most 300 rounds, each advancing the main looper by 50 ms and then sleeping 50
     * ms so background threads can run. It returns the first activity started. fail throws, so the
     * trailing return null is never reached and is there only so the method compiles.
     */
    private static Intent awaitPrompt(Application app) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                // The pause gives the check-in task time to start waiting before the test sends
                // credentials.
                Thread.sleep(300); // the check-in task waits on the screen's answer
                return next;
            }
            Thread.sleep(50);
        }
        fail("no credential screen was started");
        return null;
    }

    /** What the credential screen sends when the user taps log on. */
    private static void logOn(Intent prompt, String user, String password) throws Exception {
        // The map keys and message code 20000 match what the credential screen sends on log on.
        // Message.obtain with a null target only builds the message; send delivers it to the
        // screen's Messenger.
        Map<String, String> typed = new HashMap<>();
        typed.put("username", user);
        typed.put("password", password);
        ((Messenger) prompt.getParcelableExtra("X1AuthControllerHandlerObject")).send(Message.obtain(null, 20000, typed));
    }

    @Test
    public void checksInTheUserTheServerAccepts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (SharedDeviceServerStandIn server = new SharedDeviceServerStandIn("zdm")) {
            server.addUser("alice", "secret");
            app.getSharedPreferences("FileConn", Context.MODE_PRIVATE).edit().putString("ip", "127.0.0.1")
                    .putInt("port", server.getPort()).putBoolean("usePortSSL", false).putString("path", "zdm").commit();

            // setup takes the activity through create, start and resume; the extra names the MDM
            // server type.
            ActivityController<SharedDeviceCheckInActivity> screen = Robolectric.buildActivity(SharedDeviceCheckInActivity.class,
                    new Intent(app, SharedDeviceCheckInActivity.class).putExtra("typeOfServerIntentKey", ServerType.MDM_TYPE.name())).setup();

            Intent prompt = awaitPrompt(app);
            // The first prompt carries no error string; the second, after the wrong password,
            // carries the unauthorized text.
            assertNull(prompt.getStringExtra("AuthControllerErrorString"));
            logOn(prompt, "alice", "wrong");

            prompt = awaitPrompt(app);
            assertEquals(app.getString(R.string.sharedDeviceUnauthorized), prompt.getStringExtra("AuthControllerErrorString"));
            logOn(prompt, "alice", "secret");

            // Waits at most 100 rounds of 50 ms looper time plus a 50 ms sleep until the device
            // records alice as checked in.
            for (int i = 0; i < 100 && !"alice".equals(SharedDevice.getCheckedInUsername(app)); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(50);
            }
            assertEquals("alice", server.checkedInUser);
            assertEquals("alice", SharedDevice.getCheckedInUsername(app));
            // Ends the activity's lifecycle while still inside the try, before the server closes.
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void checkOutOfTheCheckedInUserWaitsForTheDevice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (SharedDeviceServerStandIn server = new SharedDeviceServerStandIn("zdm")) {
            // The server starts with alice already checked in, so no check-in step is needed.
            server.checkedInUser = "alice";
            app.getSharedPreferences("FileConn", Context.MODE_PRIVATE).edit().putString("ip", "127.0.0.1")
                    .putInt("port", server.getPort()).putBoolean("usePortSSL", false).putString("path", "zdm").commit();
            DSClientExecutionContext context = new DSClientExecutionContext(null, app);

            // Checking out a different user returns 409, sets device status 98 and leaves alice
            // checked in on the server.
            assertEquals(409, SharedDeviceClient.checkOutUser(context, "bob"));
            assertEquals(98, SharedDevice.getStatus(app));
            assertEquals("alice", server.checkedInUser);

            // Checking out alice also returns 409, but the server now marks a check-out as pending
            // and the device status becomes 4; the check-out waits.
            assertEquals(409, SharedDeviceClient.checkOutUser(context, "alice"));
            assertEquals(4, SharedDevice.getStatus(app));
            assertTrue(server.checkOutPending);
        }
    }
}
