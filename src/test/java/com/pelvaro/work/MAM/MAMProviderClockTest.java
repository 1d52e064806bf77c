package com.pelvaro.work.MAM;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Process;
import android.util.SparseArray;

import com.pelvaro.mdx.agent.subsystem.MDXAgent;
import com.pelvaro.mdx.agent.subsystem.database.MASSAndroidDatabaseHelper;
import com.pelvaro.mdx.agent.subsystem.database.helpers.MAMInteractionsTableHelper;
import com.tellelin.start.DeviceVaults;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;

/**
 * X2: the time a managed app last saw its user, kept for it by the MAM provider, and the guard against
 * a clock set back: the first app call after the agent starts compares the clock with the latest time
 * the agent saw, and a clock more than 70 minutes behind it logs every profile off.
 */
@RunWith(RobolectricTestRunner.class)
public class MAMProviderClockTest {
    private static final String BASE = "content://com.pelvaro.work.MAMProvider/";
    private static final String MAIL = "org.example.clock.mail";
    private static final long MINUTE = 60_000L;

    /** A profile no other test uses: the databases' helpers outlive a test. */
    private static final int PROFILE = 9401;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private final SQLiteDatabase mass = MASSAndroidDatabaseHelper.getHelper(app).getWritableDatabase();
    private SparseArray<Long> interactions;

    @Before
    public void setUp() throws Exception {
        DeviceVaults.setUp(app);
        interactions = MAMProvider.mLastUserInteraction;
        MDXProviderTest.installManagedApp(MAIL, PROFILE, true);
        shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), MAIL);
    }

    @After
    public void tearDown() {
        MAMProvider.mLastUserInteraction = interactions;
        mass.delete("MAMInteractions", "profileId IN (?, ?)", new String[] { "-1", String.valueOf(PROFILE) });
        mass.delete("MobileAppManagement", "profileID = ?", new String[] { String.valueOf(PROFILE) });
        mass.delete("MobileInstalledAppSignatures", "appPackageName = ?", new String[] { MAIL });
    }

    private Cursor lastInteraction() {
        return resolver.query(Uri.parse(BASE + "p3?0=18"), null, null, null, null);
    }

    /** The agent starts (its cache empty) having last seen the clock at the given time; the app calls. */
    private void agentStartsHavingSeenTheClockAt(long seen) {
        mass.delete("MAMInteractions", "profileId = ?", new String[] { "-1" });
        MAMInteractionsTableHelper.insertLastUserInteraction(mass, -1, seen);
        MAMProvider.mLastUserInteraction = new SparseArray<Long>();
        lastInteraction().close();
    }

    private byte[] logonReason() {
        return MDXAgent.agent.secretVaultAPIs().getGenericVaultValue(app, "enterpriseLogonReason");
    }

    @Test
    public void aClockSetBackMoreThanSeventyMinutesLogsEveryProfileOff() throws Exception {
        long now = System.currentTimeMillis();
        agentStartsHavingSeenTheClockAt(now + 60 * MINUTE);
        assertNull(logonReason());
        // a minor rollback keeps the latest time seen
        assertEquals(now + 60 * MINUTE, MAMInteractionsTableHelper.getLastUserInteraction(mass, -1));

        agentStartsHavingSeenTheClockAt(now - 5 * MINUTE);
        assertNull(logonReason());
        assertTrue(MAMInteractionsTableHelper.getLastUserInteraction(mass, -1) >= now);

        agentStartsHavingSeenTheClockAt(now + 75 * MINUTE);
        assertArrayEquals(ByteBuffer.allocate(32).putInt(1).array(), logonReason());
        // the agent logs the profiles off on a thread of its own: done before the next test
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().startsWith(MDXAuthHelper.class.getName() + "$")) {
                t.join(10_000);
            }
        }
    }

    @Test
    public void theAppsLastInteractionIsKeptOnlyWhenItNamesOne() {
        ContentValues none = new ContentValues();
        none.put("4", 0L);
        assertEquals(0, resolver.update(Uri.parse(BASE + "p3?0=18"), none, null, null));
        ContentValues seen = new ContentValues();
        seen.put("4", 123_456L);
        assertEquals(1, resolver.update(Uri.parse(BASE + "p3?0=18"), seen, null, null));

        try (Cursor cursor = lastInteraction()) {
            assertTrue(cursor.moveToFirst());
            assertEquals(123_456L, cursor.getLong(0));
        }
        assertEquals(123_456L, MAMInteractionsTableHelper.getLastUserInteraction(mass, PROFILE));

        // an app the store did not install has none
        shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), "org.example.clock.sideloaded");
        assertNull(lastInteraction());
    }
}
