package com.pelvaro.work.authcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Message;
import android.os.Messenger;

import com.pelvaro.work.activities.AuthControllerUIActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the user at the credential screen that the prompt bridge starts: waits for the screen's
 * intent and for the job to wait on the answer, then sends what the screen sends on "log on", and
 * answers the screen's intent.
 */
final class CredentialScreenUser {

    private CredentialScreenUser() {
    }

    static Intent logOn(Application app, Thread job, String username, String password) throws Exception {
        Intent prompt = null;
        for (int i = 0; i < 600 && prompt == null && job.isAlive(); i++) {
            prompt = shadowOf(app).getNextStartedActivity();
            if (prompt == null) {
                Thread.sleep(100);
            }
        }
        if (prompt == null) {
            fail("no credential screen was started (the job " + (job.isAlive() ? "still runs)" : "ended)"));
        }
        assertEquals(AuthControllerUIActivity.class.getName(), prompt.getComponent().getClassName());
        Messenger reply = prompt.getParcelableExtra("X1AuthControllerHandlerObject");
        while (job.getState() != Thread.State.WAITING) {
            Thread.sleep(20);
        }
        Map<String, String> typed = new HashMap<>();
        typed.put("username", username);
        typed.put("password", password);
        reply.send(Message.obtain(null, 20000, typed));
        return prompt;
    }
}
