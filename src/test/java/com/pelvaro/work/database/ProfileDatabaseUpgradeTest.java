package com.pelvaro.work.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tellelin.autodiscovery.DiscoveryManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * X5: the profile database of an earlier release (version 16), opened by this one: the account, its
 * store's service addresses and its device record are kept, the later releases' columns are added, and
 * the server certificate checks the earlier release never stored read as off.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileDatabaseUpgradeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    /** the app, with the earlier release's database in a place of its own */
    private Context earlierInstall;
    /** the database the other tests of this process use, put back afterwards */
    private Object processHelper;
    private AndroidDatabaseHelper upgraded;
    private SQLiteDatabase db;

    @Before
    public void anEarlierReleasesDatabase() {
        processHelper = ReflectionHelpers.getStaticField(AndroidDatabaseHelper.class, "m_instance");
        AndroidDatabaseHelper.forcenullHelper();
        final File file = new File(folder.getRoot(), AndroidDatabaseHelper.DATABASE_NAME);
        earlierInstall = new ContextWrapper(app) {
            @Override
            public File getDatabasePath(String name) {
                return file;
            }
        };

        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("create table Sites(_id integer primary key, primarySiteId integer, siteName text not null unique, siteType integer, hostName text)");
        old.execSQL("create table SiteServices(_id integer primary key, primarySiteId integer, ResourceAddress text, PolicyServiceAddress text)");
        old.execSQL("create table DeviceManagementTable(_id integer primary key, profileId integer, DeviceId text, DeviceState integer, DeviceRooted integer, DevicePasscodeLocked integer)");
        old.execSQL("insert into Sites(_id, primarySiteId, siteName, siteType, hostName) values (3, 0, 'Corporate store', 1, '127.0.0.1')");
        old.execSQL("insert into SiteServices(_id, primarySiteId, ResourceAddress, PolicyServiceAddress) values (1, 3, 'http://127.0.0.1/resources', 'http://127.0.0.1/policies')");
        old.execSQL("insert into DeviceManagementTable(_id, profileId, DeviceId, DeviceState) values (1, 3, 'device-7', 0)");
        old.setVersion(16);
        old.close();
    }

    @After
    public void theProcessDatabaseAgain() {
        if (upgraded != null) {
            upgraded.close();
            if (db.isOpen()) {
                db.close();
            }
        }
        ReflectionHelpers.setStaticField(AndroidDatabaseHelper.class, "m_instance", processHelper);
    }

    private static boolean hasColumn(SQLiteDatabase db, String table, String column) {
        try (Cursor c = db.query(table, null, null, null, null, null, null)) {
            return c.getColumnIndex(column) >= 0;
        }
    }

    @Test
    public void theAccountIsKeptAndTheLaterColumnsAdded() {
        upgraded = AndroidDatabaseHelper.getHelper(earlierInstall);
        db = upgraded.getWritableDatabase();

        try (Cursor site = db.rawQuery("select siteName, hostName from Sites where _id = ?", new String[] { "3" })) {
            assertTrue(site.moveToFirst());
            assertEquals("Corporate store", site.getString(0));
            assertEquals("127.0.0.1", site.getString(1));
        }
        try (Cursor services = db.rawQuery("select PolicyServiceAddress, AADDCTokenValidationAddress from SiteServices where primarySiteId = ?",
                new String[] { "3" })) {
            assertTrue(services.moveToFirst());
            assertEquals("http://127.0.0.1/policies", services.getString(0));
            assertTrue(services.isNull(1));
        }
        assertTrue(hasColumn(db, "DeviceManagementTable", "DeviceLocalEncryption"));
        try (Cursor device = db.rawQuery("select DeviceId from DeviceManagementTable where profileId = ?", new String[] { "3" })) {
            assertTrue(device.moveToFirst());
            assertEquals("device-7", device.getString(0));
        }
        // tables the earlier release had not are there too
        assertTrue(hasColumn(db, "OfflinePasswordTable", "Value"));

        assertFalse(DiscoveryManager.getCheckServerCert(app));
    }

    @Test
    public void anAccountsStoredMdmIdIsKept() {
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(new File(folder.getRoot(), AndroidDatabaseHelper.DATABASE_NAME), null);
        old.execSQL("create table Accounts(_id integer primary key, primarySiteId integer not null, primaryServicesId integer not null, mdmId integer)");
        old.execSQL("insert into Accounts(_id, primarySiteId, primaryServicesId, mdmId) values (1, 3, 1, 42)");
        old.close();

        upgraded = AndroidDatabaseHelper.getHelper(earlierInstall);
        db = upgraded.getWritableDatabase();

        try (Cursor account = db.rawQuery("select primarySiteId, primaryServicesId, mdmId from Accounts where _id = ?", new String[] { "1" })) {
            assertTrue(account.moveToFirst());
            assertEquals(42, account.getInt(2));
            assertEquals(3, account.getInt(0));
            assertEquals(1, account.getInt(1));
        }
    }

    @Test
    public void aSitesStoredSelfDestructPeriodIsKept() {
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(new File(folder.getRoot(), AndroidDatabaseHelper.DATABASE_NAME), null);
        old.execSQL("alter table Sites add containerSelfDestructPeriod integer");
        old.execSQL("update Sites set containerSelfDestructPeriod = 30 where _id = 3");
        old.close();

        upgraded = AndroidDatabaseHelper.getHelper(earlierInstall);
        db = upgraded.getWritableDatabase();

        try (Cursor site = db.rawQuery("select containerSelfDestructPeriod, mobileAppAggregation from Sites where _id = ?", new String[] { "3" })) {
            assertTrue(site.moveToFirst());
            assertEquals(30, site.getInt(0));
            assertFalse(site.isNull(1));
        }
    }
}
