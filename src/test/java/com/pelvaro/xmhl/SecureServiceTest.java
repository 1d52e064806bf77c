package com.pelvaro.xmhl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.pelvaro.work.activities.AppManagementWorkerActivity;
import com.pelvaro.work.activities.SignInActivity;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.networkservices.mdm.MDMNetworkServiceClient;
import com.pelvaro.work.xmhl.SecureServiceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** X5: a companion app bound to the secure service asks for the sign-in screen or an app install; the reply carries the status. */
@RunWith(RobolectricTestRunner.class)
public class SecureServiceTest {
    private static final int CALL_INSTALL_APP = 0;
    private static final int CALL_SIGN_IN = 1;

    private final Application app = RuntimeEnvironment.getApplication();

    private Message call(IBinder service, int what) throws Exception {
        return call(service, Message.obtain(null, what));
    }

    private Message call(IBinder service, Message msg) throws Exception {
        final Message[] reply = new Message[1];
        Handler replies = new Handler(Looper.getMainLooper()) {
            @Override public void handleMessage(Message msg) {
                reply[0] = Message.obtain(msg);
            }
        };
        msg.replyTo = new Messenger(replies);
        new Messenger(service).send(msg);
        for (long end = System.currentTimeMillis() + 10_000; reply[0] == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return reply[0];
    }

    @Test
    public void signInIsOpenedForTheStoredAccount() throws Exception {
        IBinder service = Robolectric.buildService(SecureService.class).create().get().onBind(new Intent());
        SQLiteDatabase db = AndroidDatabaseHelper.getHelper(app).getWritableDatabase();
        ContentValues site = new ContentValues();
        site.put("siteName", "Example store");
        long siteId = db.insertOrThrow("Sites", null, site);
        try {
            Message accepted = call(service, CALL_SIGN_IN);
            assertEquals(CALL_SIGN_IN, accepted.what);
            assertEquals(0, accepted.arg1);
            Intent signIn = shadowOf(app).getNextStartedActivity();
            assertEquals(SignInActivity.class.getName(), signIn.getComponent().getClassName());
            assertEquals(WorkUtils.getModifiedProfileId(-1), signIn.getIntExtra(SignInActivity.PARAM_PROFILE_ROW_ID, -1));
            assertTrue(signIn.getBooleanExtra("signInForAppInstall", false));
        } finally {
            db.delete("Sites", "_id = ?", new String[] { String.valueOf(siteId) });
        }
    }

    @Test
    public void installAfterAFailedStoreRequestIsReportedAsStarted() throws Exception {
        // an earlier store request that failed: a gateway address that does not parse
        Class<?> storeRequest = Class.forName("com.pelvaro.work.xmhl.AuthStoreUrlParams");
        Object params = ReflectionHelpers.callConstructor(storeRequest, ClassParameter.from(Context.class, app),
                ClassParameter.from(String.class, "https://gateway example"), ClassParameter.from(String.class, "https://store.example.com"),
                ClassParameter.from(String.class, ""), ClassParameter.from(String.class, ""), ClassParameter.from(String.class, ""));
        assertNull(ReflectionHelpers.callStaticMethod(SecureServiceUtil.class, "getAuthStoreUrl",
                ClassParameter.from(storeRequest, params), ClassParameter.from(MDMNetworkServiceClient.class, null)));

        IBinder service = Robolectric.buildService(SecureService.class).create().get().onBind(new Intent());
        SQLiteDatabase db = AndroidDatabaseHelper.getHelper(app).getWritableDatabase();
        ContentValues site = new ContentValues();
        site.put("_id", 1);
        site.put("siteName", "Example store");
        db.insertWithOnConflict("Sites", null, site, SQLiteDatabase.CONFLICT_REPLACE);
        try {
            Message install = Message.obtain(null, CALL_INSTALL_APP);
            Bundle request = new Bundle();
            request.putString("appId", "https://store.example.com/apps/mail");
            request.putString("appName", "Mail");
            install.setData(request);
            Message accepted = call(service, install);
            assertEquals(CALL_INSTALL_APP, accepted.what);
            assertEquals(0, accepted.arg1);
            Intent worker = shadowOf(app).getNextStartedActivity();
            assertEquals(AppManagementWorkerActivity.class.getName(), worker.getComponent().getClassName());
            assertEquals("https://store.example.com/apps/mail", worker.getStringExtra("appURL"));
        } finally {
            AndroidDatabaseHelper.getHelper(app).getWritableDatabase().delete("Sites", "_id = ?", new String[] { "1" });
        }
    }
}
