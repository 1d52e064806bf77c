/*
 * Queries the XMHL content provider through the app's resolver and writes rows straight into the
 * Sites and Applications tables of the app database. unitTestMode is a static switch on the
 * provider, so tearDown resets it and deletes the added rows by their names. The first test checks
 * the null answers; the second checks the enrollment flags and the install lists.
 */
package com.pelvaro.work.xmhl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.database.AndroidDatabaseHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * X5: what the companion app reads from the XMHL provider: nothing outside workspace mode or for a
 * caller not signed as the companion; else whether the app is enrolled and which store apps are still to
 * be installed.
 */
@RunWith(RobolectricTestRunner.class)
public class XMHLProviderTest {
    private static final String BASE = "content://com.pelvaro.work.xmhl.XMHLProvider/";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    /**
     * A writable handle to the database the provider reads, used to insert and delete rows
     * directly.
     */
    private final SQLiteDatabase db = AndroidDatabaseHelper.getHelper(app).getWritableDatabase();

    @After
    public void tearDown() {
        // The switch is static, so leaving it on would carry over into later tests in the same
        // process.
        XMHLProvider.unitTestMode = false;
        // Deletes only the rows these tests add, matched by package prefix and by site name.
        db.delete("Applications", "mamPackage LIKE ?", new String[] { "org.example.xmhl.%" });
        db.delete("Sites", "siteName = ?", new String[] { "XMHL store" });
    }

    /**
     * The URI is BASE plus the path, with no projection, selection or sort order.
     */
    private Cursor query(String path) {
        return resolver.query(Uri.parse(BASE + path), null, null, null, null);
    }

    @Test
    public void outsideWorkspaceModeOrForACallerNotSignedAsTheCompanionNothingIsAnswered() {
        // the provider's own switch for callers that run unsigned, as a test does
        XMHLProvider.unitTestMode = true;
        // With the switch on but workspace mode off, the query returns null.
        assertNull(query("xmhlVersionForSH"));

        XMHLProvider.unitTestMode = false;
        // With workspace mode on but the switch off, the unsigned caller still gets null.
        WorkUtils.setWorkspaceUserModeEnabled(app, true);
        assertNull(query("xmhlVersionForSH"));
    }

    /**
     * Adds one Applications row marked as a MAM app of the profile; installed is stored as 1 or 0.
     */
    private void storeApp(long profileId, String pkg, String resourceId, boolean installed) {
        ContentValues row = new ContentValues();
        row.put("profileId", profileId);
        row.put("isMAMApp", 1);
        row.put("mamPackage", pkg);
        row.put("dsResourceId", resourceId);
        row.put("isInstalled", installed ? 1 : 0);
        db.insertOrThrow("Applications", null, row);
    }

    @Test
    public void theCompanionLearnsTheEnrollmentAndTheStoreAppsStillToInstall() {
        WorkUtils.setWorkspaceUserModeEnabled(app, true);
        XMHLProvider.unitTestMode = true;

        try (Cursor status = query("enrollmentStatus")) {
            // With no site row, both enrollment flags read 0.
            assertTrue(status.moveToFirst());
            assertEquals(0, status.getInt(status.getColumnIndexOrThrow("isSHEnrolled")));
            assertEquals(0, status.getInt(status.getColumnIndexOrThrow("isMDMEnrolled")));
        }

        ContentValues site = new ContentValues();
        site.put("siteName", "XMHL store");
        // The new Sites row id serves as the profile id of the apps added below. One site row
        // makes isSHEnrolled 1, while isMDMEnrolled stays 0.
        long profileId = db.insertOrThrow("Sites", null, site);
        try (Cursor status = query("enrollmentStatus")) {
            assertTrue(status.moveToFirst());
            assertEquals(1, status.getInt(status.getColumnIndexOrThrow("isSHEnrolled")));
            assertEquals(0, status.getInt(status.getColumnIndexOrThrow("isMDMEnrolled")));
        }
        // nothing to install: no cursor at all
        assertNull(query("installingApps"));

        // One of the two apps is not installed, so the installing list holds only that app, as
        // package#resourceId in column 0: org.example.xmhl.mail#store.mail.
        storeApp(profileId, "org.example.xmhl.mail", "store.mail", false);
        storeApp(profileId, "org.example.xmhl.notes", "store.notes", true);
        try (Cursor installing = query("installingApps")) {
            assertTrue(installing.moveToFirst());
            assertEquals("org.example.xmhl.mail#store.mail", installing.getString(0));
        }
        // uninstalledApps gives no cursor for these rows either.
        assertNull(query("uninstalledApps"));
    }
}
