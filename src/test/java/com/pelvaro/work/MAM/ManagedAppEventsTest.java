package com.pelvaro.work.MAM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.pelvaro.mdx.agent.subsystem.MDXAgent;
import com.pelvaro.mdx.agent.subsystem.broadcasts.PackageBroadcast;
import com.pelvaro.mdx.agent.subsystem.database.MASSAndroidDatabaseHelper;
import com.pelvaro.work.database.AndroidDatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** X4: gateway events reach the managed apps of the profile; the self-destruct alarm wipes them once due. */
@RunWith(RobolectricTestRunner.class)
public class ManagedAppEventsTest {
    private static final String APP_MANAGER = "com.pelvaro.MAM.Android.ManagedApp.CtxAppManager";

    private final Application app = RuntimeEnvironment.getApplication();

    private static void addManagedApp(SQLiteDatabase db, String pkg, int profileId) {
        ContentValues row = new ContentValues();
        row.put("appPackageName", pkg);
        row.put("profileID", profileId);
        row.put("policies", "<policies/>");
        db.insertWithOnConflict("MobileAppManagement", null, row, SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Before
    public void setUp() {
        SQLiteDatabase mass = MASSAndroidDatabaseHelper.getHelper(app).getWritableDatabase();
        mass.delete("MobileAppManagement", null, null); // the helper outlives a test: start from no managed apps
        addManagedApp(mass, "org.example.mail", 1);
        addManagedApp(mass, "org.example.other", 2);
    }

    private Intent nextAppCommand() {
        Intent started = shadowOf(app).getNextStartedService();
        while (started != null && !APP_MANAGER.equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedService();
        }
        return started;
    }

    @Test
    public void aRevokedGatewayCertificateIsRelayedToTheProfilesAppsOnly() {
        MDXAgent.onAGEvent(app, 1, "AGCertRevoked");

        Intent command = shadowOf(app).getNextStartedService();
        assertEquals(ManagedAppHelperService.class.getName(), command.getComponent().getClassName());
        Robolectric.buildService(ManagedAppHelperService.class, command).create().startCommand(0, 1);

        Intent relayed = nextAppCommand();
        assertEquals("org.example.mail", relayed.getComponent().getPackageName());
        assertEquals("AGCertRevoked", relayed.getAction());
        assertNull(nextAppCommand());
    }

    @Test
    public void theSelfDestructAlarmWipesTheAppsOnlyOnceThePeriodHasPassed() {
        ContentValues device = new ContentValues();
        device.put("profileId", 1);
        device.put("DeviceState", 0);
        AndroidDatabaseHelper.getHelper(app).getWritableDatabase().insertOrThrow("DeviceManagementTable", null, device);

        Intent alarm = new Intent(app, PackageBroadcast.class).setAction("com.pelvaro.MAM.intent.action.WIPE")
                .putExtra("ProfileId", 1).putExtra("ContainerSelfDestructPeriod", -60L)
                .putExtra("AlarmSetupTime", System.currentTimeMillis());
        app.sendBroadcast(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(nextAppCommand());

        app.sendBroadcast(alarm.putExtra("AlarmSetupTime", System.currentTimeMillis() - 61_000L));
        try {
            shadowOf(Looper.getMainLooper()).idle();
        } catch (RuntimeException e) {
            // The wipe's last step, deleting the account, builds the enrollment client over the
            // native TLS library, which this host lacks (see README, part auth); the apps are wiped before.
            if (!(e.getCause() instanceof UnsatisfiedLinkError)) {
                throw e;
            }
        }
        Intent wipe = nextAppCommand();
        assertEquals("org.example.mail", wipe.getComponent().getPackageName());
        assertEquals("com.pelvaro.MAM.intent.action.WIPE", wipe.getAction());
        assertNull(nextAppCommand());
    }
}
