/*
 * Runs the add-account screen against a local HTTP server that records each request line and
 * answers every request with 404. The test starts the server on a free loopback port and hands its
 * address to the screen through the intent extras. It then drives the main looper until a dialog
 * shows. The server thread fills the shared request list while the test thread reads it, and
 * closing the socket after each test ends that thread's loop.
 */
package com.pelvaro.work.common.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.pelvaro.work.Constants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Enrollment hands the discovered store to the add-account screen, which creates the account at
 * once: the store server is asked; a store that does not know the account ends in an error shown.
 */
@RunWith(RobolectricTestRunner.class)
public class AddStoreAccountTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The server thread writes this list and the test thread reads it, so it must tolerate
     * concurrent access.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private ServerSocket store;

    /** A store that knows no account: it notes each request line and answers 404. */
    private int startStore() throws Exception {
        store = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread serve = new Thread(() -> {
            while (!store.isClosed()) {
                try (Socket s = store.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                    requests.add(in.readLine());
                    // Reads and drops the header lines up to the blank line that ends them, so the
                    // reply is sent only after the whole request head.
                    for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) { }
                    OutputStream out = s.getOutputStream();
                    // Content-Length 0 with Connection: close marks the reply complete, and
                    // try-with-resources closes the socket right after.
                    out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                } catch (Exception ignored) {
                }
            }
        });
        // As a daemon, the thread cannot keep the JVM alive.
        serve.setDaemon(true);
        serve.start();
        return store.getLocalPort();
    }

    @After
    public void stop() throws Exception {
        // Closing makes the blocked accept throw; the exception is swallowed, the loop sees
        // isClosed and the thread ends.
        store.close();
    }

    @Test
    public void theStoreIsAskedForTheAccountAndARefusalIsShown() throws Exception {
        int port = startStore();
        String typed = "127.0.0.1:" + port;
        Intent intent = new Intent(app, FTUAddAccountActivity.class)
                .putExtra("userInputEmailOrServerAddressIntentKey", typed)
                .putExtra("serverAddressIntentKey", new URL("http://" + typed + "/Citrix/Roaming/Accounts"))
                .putExtra("serverTypeIntentKey", Constants.ServerType.X1_STOREFRONT)
                .putExtra("userInputUsernameIntentKey", "alice")
                .putExtra("userInputPasswordIntentKey", "secret");
        Activity screen = Robolectric.buildActivity(FTUAddAccountActivity.class, intent).setup().get();

        Dialog shown = null;
        // At most 150 rounds. Each advances the main looper by 100 ms of simulated time, then
        // sleeps 30 ms of real time so the app's work off the main thread can progress, about 4.5
        // s of real time in all.
        for (int i = 0; i < 150 && shown == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != null && latest.isShowing()) {
                shown = latest;
            }
            Thread.sleep(30);
        }
        assertFalse("the store was not asked", requests.isEmpty());
        // The first request goes to the discovery path, not to the path in the server-address
        // extra.
        assertTrue(requests.toString(), requests.get(0).startsWith("GET /AGServices/discover"));
        assertNotNull("no error was shown", shown);
        // The refusal leaves the screen open rather than finishing it.
        assertFalse(screen.isFinishing());
    }
}
