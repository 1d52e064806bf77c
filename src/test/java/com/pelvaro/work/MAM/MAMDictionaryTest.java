/*
 * Checks the shared dictionaries that managed apps reach through the MAM provider with a
 * ContentResolver. callAs changes which package the provider sees for this process's uid, so each
 * resolver call has to be preceded by the caller it stands for. save writes a value together with
 * the sequence the writer read. nextNotice returns the next app-manager service start, which is
 * how a listening app hears of a change. setUp installs two apps under one profile, and tearDown
 * removes their rows, the dictionaries in group sales and the listener rows.
 */
package com.pelvaro.work.MAM;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Process;
import android.util.SparseArray;

import com.pelvaro.mdx.agent.subsystem.database.MASSAndroidDatabaseHelper;
import com.pelvaro.mdx.agent.subsystem.database.dao.Dictionary;
import com.pelvaro.mdx.agent.subsystem.database.dao.DictionaryNotification;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * X2: the shared dictionaries that managed apps keep through the MAM provider: a write must name the
 * sequence it read, the apps that asked are told of each change, and the agent's own dictionaries are
 * refused to the apps they are not for.
 */
@RunWith(RobolectricTestRunner.class)
public class MAMDictionaryTest {
    /**
     * The provider's authority. Each request adds a path code and query parameters to it.
     */
    private static final String BASE = "content://com.pelvaro.work.MAMProvider/";
    private static final String APP_MANAGER = "com.pelvaro.MAM.Android.ManagedApp.CtxAppManager";
    private static final String MAIL = "org.example.dict.mail";
    private static final String NOTES = "org.example.dict.notes";

    /** A profile no other test uses: the databases' helpers outlive a test. */
    private static final int PROFILE = 9201;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    /**
     * A copy of the provider's static per-profile interaction map, put back in tearDown so this
     * test leaves it unchanged.
     */
    private SparseArray<Long> interactions;

    @Before
    public void setUp() throws Exception {
        // the provider keeps each profile's last user interaction for the process
        interactions = MAMProvider.mLastUserInteraction.clone();
        // Both apps are installed under the same profile, so a change written by one can be seen
        // by the other.
        MDXProviderTest.installManagedApp(MAIL, PROFILE, true);
        MDXProviderTest.installManagedApp(NOTES, PROFILE, true);
    }

    @After
    public void tearDown() {
        // The saved copy replaces the static field, undoing whatever the provider recorded during
        // the test.
        MAMProvider.mLastUserInteraction = interactions;
        SQLiteDatabase db = MASSAndroidDatabaseHelper.getHelper(app).getWritableDatabase();
        String[] apps = { MAIL, NOTES };
        db.delete("MobileAppManagement", "profileID = ?", new String[] { String.valueOf(PROFILE) });
        db.delete("MobileInstalledAppSignatures", "appPackageName IN (?, ?)", apps);
        // Every dictionary written here is in group sales, so this one delete clears them all.
        db.delete(Dictionary.TABLE_NAME, "secgroup = ?", new String[] { "sales" });
        db.delete(DictionaryNotification.TABLE_NAME, DictionaryNotification.COLUMN_PACKAGE + " IN (?, ?)", apps);
    }

    /**
     * The provider finds its caller through the package mapped to the calling uid. In Robolectric
     * that uid is this process's own, so remapping it changes the caller.
     */
    private static void callAs(String pkg) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackagesForUid(Process.myUid(), pkg);
    }

    /**
     * Builds a request URI. For example, uri(7, "contacts", "&7=0") gives BASE +
     * "p7?0=18&5=contacts&6=sales&7=0". The extra text is appended exactly as given.
     */
    private static Uri uri(int code, String dictionary, String extra) {
        return Uri.parse(BASE + "p" + code + "?0=18&5=" + dictionary + "&6=sales" + extra);
    }

    /**
     * The value goes in as bytes under key 5 and the read sequence as URI parameter 7. The
     * returned count is what the tests check as the resulting sequence: 0 on creation, 1 after a
     * write naming 0.
     */
    private int save(String dictionary, long sequence, String value) {
        ContentValues values = new ContentValues();
        values.put("5", value.getBytes());
        return resolver.update(uri(7, dictionary, "&7=" + sequence), values, null, null);
    }

    /** the notice a listening app was sent, with the change it tells of */
    private Intent nextNotice() {
        // Starts of other services are skipped. A null return means no listener was told.
        Intent started = shadowOf(app).getNextStartedService();
        while (started != null && !APP_MANAGER.equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedService();
        }
        return started;
    }

    private void assertStored(long sequence, String value) {
        // The stored value is read as NOTES, not as the writer, so this also checks that another
        // app of the profile sees the same entry.
        callAs(NOTES);
        // Each row is read as name, then sequence, then value blob.
        try (Cursor cursor = resolver.query(uri(6, "contacts", ""), null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("contacts", cursor.getString(0));
            assertEquals(sequence, cursor.getLong(1));
            assertArrayEquals(value.getBytes(), cursor.getBlob(2));
        }
    }

    @Test
    public void aWriteMustNameTheSequenceItReadAndTheListenersAreToldOfEachChange() {
        // NOTES registers to hear about contacts in group sales. The update reports one row.
        callAs(NOTES);
        ContentValues listen = new ContentValues();
        listen.put("5", "contacts");
        listen.put("6", "sales");
        assertEquals(1, resolver.update(Uri.parse(BASE + "p12?0=18"), listen, null, null));

        callAs(MAIL);
        // The dictionary does not exist yet, so the write creates it at sequence 0 even though it
        // names 7. NOTES is then sent MESSAGE_CREATED.
        assertEquals(0, save("contacts", 7, "alice"));
        assertStored(0, "alice");
        Intent created = nextNotice();
        assertEquals(NOTES, created.getComponent().getPackageName());
        assertEquals("DictionaryNotice", created.getAction());
        assertEquals(Dictionary.MESSAGE_CREATED, created.getIntExtra("what", 0));

        callAs(MAIL);
        // A write that names the current sequence 0 succeeds, raises the sequence to 1 and sends
        // MESSAGE_CHANGED.
        assertEquals(1, save("contacts", 0, "alice,bob"));
        assertEquals(Dictionary.MESSAGE_CHANGED, nextNotice().getIntExtra("what", 0));

        // a write from a stale read changes nothing and tells no one
        callAs(MAIL);
        save("contacts", 0, "carol");
        // The stale write left both the value and sequence 1 as they were.
        assertStored(1, "alice,bob");
        assertNull(nextNotice());

        callAs(MAIL);
        // The delete reports one row. Afterwards the dictionary's sequence reads as
        // INVALID_SEQUENCE, which the tests use to mean "not stored".
        assertEquals(1, resolver.delete(uri(9, "contacts", ""), null, null));
        assertEquals(Dictionary.MESSAGE_DELETED, nextNotice().getIntExtra("what", 0));
        assertEquals(Dictionary.INVALID_SEQUENCE,
                new Dictionary(MASSAndroidDatabaseHelper.getHelper(app), "contacts", "sales").getSequence());
    }

    @Test
    public void theAgentsOwnDictionariesAndAnAppTheStoreDidNotInstallAreRefused() {
        callAs(MAIL);
        // the user dictionary is the agent's to write
        assertEquals(-1, save("MDXUserDictionary", 0, "alice"));
        // the credentials dictionary is for apps signed as the agent: the caller's sequence comes back
        assertEquals(5, save("MDXCredentialsDictionary", 5, "secret"));
        // an API version this agent does not know
        ContentValues values = new ContentValues();
        values.put("5", "alice".getBytes());
        assertEquals(0, resolver.update(Uri.parse(BASE + "p7?0=19&5=contacts&6=sales&7=0"), values, null, null));

        // A package with no install rows is refused: 0 comes back and nothing is written.
        callAs("org.example.dict.sideloaded");
        assertEquals(0, save("contacts", 0, "mallory"));

        MASSAndroidDatabaseHelper helper = MASSAndroidDatabaseHelper.getHelper(app);
        // None of the three dictionaries exists afterwards, so none of the refused writes stored
        // anything. No listener was told either.
        for (String name : new String[] { "MDXUserDictionary", "MDXCredentialsDictionary", "contacts" }) {
            assertEquals(name, Dictionary.INVALID_SEQUENCE, new Dictionary(helper, name, "sales").getSequence());
        }
        assertNull(nextNotice());
    }
}
