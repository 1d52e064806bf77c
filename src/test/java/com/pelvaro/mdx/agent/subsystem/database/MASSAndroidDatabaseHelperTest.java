package com.pelvaro.mdx.agent.subsystem.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A row of the agent's old tables is copied into MASS.db as it was stored. */
@RunWith(RobolectricTestRunner.class)
public class MASSAndroidDatabaseHelperTest {

    @Test
    public void migratedRowKeepsItsLaunchTimeAndItsNulls() {
        SQLiteDatabase old = SQLiteDatabase.create(null);
        old.execSQL("create table MobileAppManagement(appPackageName text primary key, LastAppLaunchTime integer, dsResourceId text)");
        old.execSQL("insert into MobileAppManagement values ('com.example.app', 1766102400000, NULL)");
        Cursor c = old.query("MobileAppManagement", null, null, null, null, null, null);
        c.moveToFirst();
        ContentValues values = new ContentValues();
        MASSAndroidDatabaseHelper.cursorRowToContentValues(c, values);
        c.close();
        old.close();

        assertEquals(1766102400000L, values.getAsLong("LastAppLaunchTime").longValue());
        assertTrue(values.containsKey("dsResourceId"));
        assertNull(values.get("dsResourceId"));
    }
}
