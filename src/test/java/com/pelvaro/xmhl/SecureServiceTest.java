package com.pelvaro.xmhl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.pelvaro.work.activities.SignInActivity;
import com.pelvaro.work.database.AndroidDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** X5: a companion app bound to the secure service asks for the sign-in screen; the reply carries the status. */
@RunWith(RobolectricTestRunner.class)
public class SecureServiceTest {
    private static final int CALL_SIGN_IN = 1;

    private final Application app = RuntimeEnvironment.getApplication();

    private Message call(IBinder service, int what) throws Exception {
        final Message[] reply = new Message[1];
        Handler replies = new Handler(Looper.getMainLooper()) {
            @Override public void handleMessage(Message msg) {
                reply[0] = Message.obtain(msg);
            }
        };
        Message msg = Message.obtain(null, what);
        msg.replyTo = new Messenger(replies);
        new Messenger(service).send(msg);
        for (long end = System.currentTimeMillis() + 10_000; reply[0] == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return reply[0];
    }

    @Test
    public void signInIsOpenedForTheStoredAccountAndRefusedWithoutOne() throws Exception {
        IBinder service = Robolectric.buildService(SecureService.class).create().get().onBind(new Intent());

        Message refused = call(service, CALL_SIGN_IN);
        assertNotNull(refused);
        assertEquals(-1, refused.arg1);
        assertNull(shadowOf(app).getNextStartedActivity());

        ContentValues site = new ContentValues();
        site.put("siteName", "Example store");
        long siteId = AndroidDatabaseHelper.getHelper(app).getWritableDatabase().insertOrThrow("Sites", null, site);

        Message accepted = call(service, CALL_SIGN_IN);
        assertEquals(CALL_SIGN_IN, accepted.what);
        assertEquals(0, accepted.arg1);
        Intent signIn = shadowOf(app).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), signIn.getComponent().getClassName());
        assertEquals(siteId, signIn.getIntExtra(SignInActivity.PARAM_PROFILE_ROW_ID, -1));
        assertTrue(signIn.getBooleanExtra("signInForAppInstall", false));
    }
}
