/*
 * Drives managed-app events through the agent and the package receiver, then checks which intents
 * reach the per-app manager service. setUp puts one app in this test's profile and another in the
 * next profile, so each test can show that only the profile's app is addressed. A gateway event is
 * first queued for ManagedAppHelperService, which the test must start itself before the relay
 * appears. The wipe alarm is sent before and after its period has passed, and a package removal is
 * delivered both as an update and as a plain removal.
 */
package com.pelvaro.work.MAM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;

import com.pelvaro.mdx.agent.subsystem.MDXAgent;
import com.pelvaro.mdx.agent.subsystem.broadcasts.PackageBroadcast;
import com.pelvaro.mdx.agent.subsystem.database.MASSAndroidDatabaseHelper;
import com.pelvaro.mdx.agent.subsystem.database.helpers.MobileAppManagementHelper;
import com.pelvaro.work.database.AndroidDatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** X4: gateway events reach the managed apps of the profile; the self-destruct alarm wipes them once due; an app the user removes loses its record. */
@RunWith(RobolectricTestRunner.class)
public class ManagedAppEventsTest {
    private static final String APP_MANAGER = "com.pelvaro.MAM.Android.ManagedApp.CtxAppManager";

    /** A profile no other test uses: the databases' helpers outlive a test. */
    private static final int PROFILE = 9001;

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Writes the management row straight into the database with placeholder policies. No signature
     * row is made, since these events go by profile only.
     */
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
        addManagedApp(mass, "org.example.events.mail", PROFILE);
        addManagedApp(mass, "org.example.events.other", PROFILE + 1);
    }

    @After
    public void tearDown() {
        // Removes both profiles' app rows and the device row that only the wipe test adds;
        // deleting a row that does not exist is harmless.
        MASSAndroidDatabaseHelper.getHelper(app).getWritableDatabase()
                .delete("MobileAppManagement", "profileID IN (?, ?)", new String[] { String.valueOf(PROFILE), String.valueOf(PROFILE + 1) });
        AndroidDatabaseHelper.getHelper(app).getWritableDatabase()
                .delete("DeviceManagementTable", "profileId = ?", new String[] { String.valueOf(PROFILE) });
    }

    /**
     * Drains started services until one targets the app manager class, so intents to any other
     * service are consumed and dropped. Returns null once the queue is empty.
     */
    private Intent nextAppCommand() {
        Intent started = shadowOf(app).getNextStartedService();
        while (started != null && !APP_MANAGER.equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedService();
        }
        return started;
    }

    @Test
    public void aRevokedGatewayCertificateIsRelayedToTheProfilesAppsOnly() {
        MDXAgent.onAGEvent(app, PROFILE, "AGCertRevoked");

        // The agent does not address the app directly: its first started service must be
        // ManagedAppHelperService, and starting that service with the queued intent is what relays
        // the event.
        Intent command = shadowOf(app).getNextStartedService();
        assertEquals(ManagedAppHelperService.class.getName(), command.getComponent().getClassName());
        Robolectric.buildService(ManagedAppHelperService.class, command).create().startCommand(0, 1);

        Intent relayed = nextAppCommand();
        assertEquals("org.example.events.mail", relayed.getComponent().getPackageName());
        assertEquals("AGCertRevoked", relayed.getAction());
        // The app in PROFILE + 1 must receive nothing.
        assertNull(nextAppCommand());
    }

    @Test
    public void theSelfDestructAlarmWipesTheAppsOnlyOnceThePeriodHasPassed() {
        ContentValues device = new ContentValues();
        device.put("profileId", PROFILE);
        device.put("DeviceState", 0);
        AndroidDatabaseHelper.getHelper(app).getWritableDatabase().insertOrThrow("DeviceManagementTable", null, device);

        // The test expects a period of -60 to count as not yet passed when the setup time is now,
        // and as passed when the setup time is 61,000 ms earlier.
        Intent alarm = new Intent(app, PackageBroadcast.class).setAction("com.pelvaro.MAM.intent.action.WIPE")
                .putExtra("ProfileId", PROFILE).putExtra("ContainerSelfDestructPeriod", -60L)
                .putExtra("AlarmSetupTime", System.currentTimeMillis());
        app.sendBroadcast(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        // Sent at its own setup time, the alarm is not yet due, so no app command may be started.
        assertNull(nextAppCommand());

        // putExtra replaces the setup time on the same intent, moving it 61 s into the past.
        app.sendBroadcast(alarm.putExtra("AlarmSetupTime", System.currentTimeMillis() - 61_000L));
        try {
            shadowOf(Looper.getMainLooper()).idle();
        } catch (RuntimeException e) {
            // The wipe's last step, deleting the account, ends in the enrollment database's cleanup,
            // which Room refuses on the main thread the receiver runs on; the apps are wiped before.
            if (!(e instanceof IllegalStateException)) {
                // Any exception other than IllegalStateException still fails the test.
                throw e;
            }
        }
        Intent wipe = nextAppCommand();
        assertEquals("org.example.events.mail", wipe.getComponent().getPackageName());
        assertEquals("com.pelvaro.MAM.intent.action.WIPE", wipe.getAction());
        // Only PROFILE's app gets the wipe action; the app in the other profile is left alone.
        assertNull(nextAppCommand());
    }

    private int profileOf(String pkg) {
        return MobileAppManagementHelper.getMamAppProfileIdFromDb(MASSAndroidDatabaseHelper.getHelper(app).getWritableDatabase(), pkg);
    }

    /** the package broadcast as Android delivers it; the receiver hands it to a thread of its own */
    private void delivered(Intent broadcast) throws InterruptedException {
        app.sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();
        // The test holds no reference to the receiver's thread, so it scans every live thread by
        // class name and joins each match for up to 10 s before reading the database.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().equals(PackageBroadcast.class.getName() + "Handler")) {
                t.join(10_000);
            }
        }
    }

    @Test
    public void aManagedAppTheUserRemovesLosesItsRecordButAnUpdateKeepsIt() throws Exception {
        Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:org.example.events.mail"))
                .setComponent(new ComponentName(app, PackageBroadcast.class));
        // The removal copy marked EXTRA_REPLACING, as a package update delivers it, must leave the
        // management row in place.
        delivered(new Intent(removed).putExtra(Intent.EXTRA_REPLACING, true));
        assertEquals(PROFILE, profileOf("org.example.events.mail"));

        delivered(removed);
        // -1 is what the lookup returns once a package has no management row; the other profile's
        // app keeps its row.
        assertEquals(-1, profileOf("org.example.events.mail"));
        assertEquals(PROFILE + 1, profileOf("org.example.events.other"));
    }
}
