/*
 * Starts CitrixVpnServiceWrapper through Robolectric with an address, port, cookie and reply
 * Messenger but no allowed-app list. It checks that the service answers on that Messenger with
 * code 7007. The replies land on a handler on the main looper, so the test must idle that looper
 * before it reads the queue.
 */
package com.pelvaro.vpn.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The wrapper VpnService, started as the app starts it, runs the engine's service (found on the
 * app's own class path, no secondary dex packaged), which answers on the caller's Messenger.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CitrixVpnServiceWrapperTest {

    @Test
    public void startWithoutAllowedAppsIsRefusedOnTheMessenger() throws Exception {
        final BlockingQueue<Integer> answers = new ArrayBlockingQueue<Integer>(4);
        // The handler runs on the main looper, so a message is handled only when that looper is
        // idled.
        Messenger receiver = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                answers.add(msg.what);
            }
        });
        // Holds the extras this start needs, with no allowed-app list among them.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CitrixVpnServiceWrapper.class)
                .putExtra("ADDRESS", "https://127.0.0.1")
                .putExtra("PORT", "443")
                .putExtra("COOKIE", "NSC_AAAC=session")
                .putExtra("MESSENGER", receiver);

        // Creates the service and then delivers one start with flags 0 and start id 1.
        Robolectric.buildService(CitrixVpnServiceWrapper.class, intent).create().startCommand(0, 1);
        // Runs the messages posted so far, putting the reply in the queue before the poll.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Integer.valueOf(7007), answers.poll(5, TimeUnit.SECONDS));
    }
}
