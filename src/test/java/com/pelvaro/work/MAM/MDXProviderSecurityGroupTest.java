/*
 * Exercises the MDX provider's openin and contentprovider paths with four apps in one test
 * profile. MAIL and NOTES have groups that differ only in letter case, PAYROLL has another group,
 * and FORGED has a recorded hash that differs from a store-recorded one. Each query first maps a
 * uid to a package in the shadow package manager, which is how the provider learns who is calling
 * or serving. The vault is set up before any policies are written, and tearDown removes the
 * profile's rows and the four signature rows so that later tests start clean.
 */
package com.pelvaro.work.MAM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Process;
import android.util.Base64;

import com.pelvaro.mdx.agent.subsystem.database.MASSAndroidDatabaseHelper;
import com.pelvaro.mdx.agent.subsystem.database.dao.MobileAppManagement;
import com.tellelin.start.DeviceVaults;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * X2: what the MDX provider tells a managed app about the other apps: which apps it may open documents
 * in, and whether another app's content provider may serve it. Both follow the security group in each
 * app's policies and the signature the store recorded for it.
 */
@RunWith(RobolectricTestRunner.class)
public class MDXProviderSecurityGroupTest {
    private static final String BASE = "content://com.pelvaro.work.MDXProvider/";
    private static final String MAIL = "org.example.group.mail";
    private static final String NOTES = "org.example.group.notes";
    private static final String PAYROLL = "org.example.group.payroll";
    private static final String FORGED = "org.example.group.forged";

    /** A profile no other test uses: the databases' helpers outlive a test. */
    private static final int PROFILE = 9301;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    /**
     * Records a store install, with either the recorded or the mismatched signature hash, then
     * stores policies that name only the security group, exactly as given.
     */
    private void install(String pkg, String group, boolean signatureRecorded) throws Exception {
        MDXProviderTest.installManagedApp(pkg, PROFILE, signatureRecorded);
        MobileAppManagement.setAppPolicies(app, pkg, "<Policies><SecurityGroup>" + group + "</SecurityGroup></Policies>");
    }

    @Before
    public void setUp() throws Exception {
        // the apps' policies are kept in the generic vault
        DeviceVaults.setUp(app);
        install(MAIL, "sales", true);
        // This group differs from MAIL's only in case, yet the openin test expects NOTES in MAIL's
        // list, so the provider must match groups without regard to case.
        install(NOTES, "Sales", true);
        install(PAYROLL, "hr", true);
        // FORGED shares MAIL's group, so only its signature row sets it apart in the checks below.
        install(FORGED, "sales", false);
    }

    @After
    public void tearDown() {
        SQLiteDatabase db = MASSAndroidDatabaseHelper.getHelper(app).getWritableDatabase();
        db.delete("MobileAppManagement", "profileID = ?", new String[] { String.valueOf(PROFILE) });
        db.delete("MobileInstalledAppSignatures", "appPackageName IN (?, ?, ?, ?)", new String[] { MAIL, NOTES, PAYROLL, FORGED });
    }

    /**
     * Only the package registered for a uid is replaced, so a mapping stays in force for every
     * query until the next call for the same uid.
     */
    private static void callAs(int uid, String pkg) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackagesForUid(uid, pkg);
    }

    /**
     * A null cursor is returned as null, which the tests read as the provider refusing the caller.
     */
    private List<String> openInApps() {
        try (Cursor cursor = resolver.query(Uri.parse(BASE + "openin"), new String[] { "apps" }, null, null, null)) {
            if (cursor == null) {
                return null;
            }
            cursor.moveToFirst();
            // The single column holds a Parcel-marshalled Bundle, Base64-encoded without padding.
            // It must be decoded, unmarshalled and rewound to position 0, in that order, before
            // readBundle can read it.
            byte[] marshalled = Base64.decode(cursor.getString(0), Base64.NO_PADDING);
            Parcel parcel = Parcel.obtain();
            parcel.unmarshall(marshalled, 0, marshalled.length);
            parcel.setDataPosition(0);
            Bundle result = parcel.readBundle(getClass().getClassLoader());
            parcel.recycle();
            List<String> apps = result.getStringArrayList("MamAppPackages");
            // Sorting makes the comparison independent of the provider's order, so [MAIL, NOTES]
            // matches whichever of the two is listed first.
            Collections.sort(apps);
            return apps;
        }
    }

    @Test
    public void documentsOpenOnlyInTheGroupsAppsWhoseSignatureTheStoreRecorded() {
        callAs(Process.myUid(), MAIL);
        // PAYROLL is left out for its other group and FORGED for its signature, which leaves MAIL
        // and NOTES.
        assertEquals(Arrays.asList(MAIL, NOTES), openInApps());

        // an app the store did not sign in is given no list
        callAs(Process.myUid(), FORGED);
        assertNull(openInApps());
    }

    /**
     * Gives the provider app a uid distinct from the caller's and passes "sales:20777" as the
     * selection, the group and that uid. The answer comes back in the valid column as the text
     * true or false.
     */
    private boolean providerAllowed(String providerApp) {
        int providerUid = 20_777;
        callAs(providerUid, providerApp);
        try (Cursor cursor = resolver.query(Uri.parse(BASE + "contentprovider"), new String[] { "valid" },
                "sales:" + providerUid, null, null)) {
            cursor.moveToFirst();
            return Boolean.parseBoolean(cursor.getString(0));
        }
    }

    @Test
    public void anotherAppsProviderServesOnlyIfItIsOfTheSameGroupOrTheKnownCamera() {
        callAs(Process.myUid(), MAIL);
        assertEquals(true, providerAllowed(NOTES));
        assertFalse(providerAllowed(PAYROLL));
        assertFalse(providerAllowed(FORGED));
        // A media provider on the device is refused even though no group applies to it, while the
        // camera package below is let through without any store install or group.
        assertFalse(providerAllowed("com.android.providers.media"));
        assertEquals(true, providerAllowed("com.google.android.GoogleCamera"));

        // a caller that the store did not install learns nothing of the others
        callAs(Process.myUid(), FORGED);
        // FORGED is now the caller, so even NOTES, accepted above for MAIL, is refused.
        assertFalse(providerAllowed(NOTES));
    }

    @Test
    public void aPathTheProviderDoesNotServeAnswersAnEmptyCursor() {
        callAs(Process.myUid(), MAIL);
        // enumProfiles2 is not a path the provider serves, and it answers an empty cursor with no
        // columns rather than null.
        try (Cursor cursor = resolver.query(Uri.parse(BASE + "enumProfiles2"), null, null, null, null)) {
            assertEquals(0, cursor.getColumnCount());
            assertEquals(0, cursor.getCount());
        }
    }
}
