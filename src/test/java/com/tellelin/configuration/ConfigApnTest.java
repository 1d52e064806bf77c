package com.tellelin.configuration;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/** M6: the server's APN entry written to the device's carrier table on a plain device. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConfigApnTest {

    /** The device's carrier table (the telephony provider), rows by id. */
    public static class Carriers extends ContentProvider {
        static final Map<Long, ContentValues> rows = new LinkedHashMap<>();
        static long next = 1;

        @Override public boolean onCreate() { rows.clear(); next = 1; return true; }

        @Override public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[] {"_id", "name"});
            for (Map.Entry<Long, ContentValues> row : rows.entrySet()) {
                c.addRow(new Object[] {row.getKey(), row.getValue().getAsString("name")});
            }
            return c;
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.put(next, new ContentValues(values));
            return Uri.withAppendedPath(uri, String.valueOf(next++));
        }

        @Override public int update(Uri uri, ContentValues values, String where, String[] args) {
            return rows.put(idOf(where), new ContentValues(values)) == null ? 0 : 1;
        }

        @Override public int delete(Uri uri, String where, String[] args) {
            return rows.remove(idOf(where)) == null ? 0 : 1;
        }

        @Override public String getType(Uri uri) { return null; }

        private static long idOf(String where) {
            return Long.parseLong(where.substring(where.indexOf('=') + 1).trim());
        }
    }

    private Context context;
    private TelephonyManager telephony;

    @Before
    public void device() {
        context = RuntimeEnvironment.getApplication();
        telephony = context.getSystemService(TelephonyManager.class);
        Shadows.shadowOf(telephony).setSimOperator("20801");
        Robolectric.setupContentProvider(Carriers.class, "telephony");
    }

    // as the XML policy hands them over: the name at index 1, the values aligned with the keys
    // that stay once the name and the CM_GPRSentries marker are taken out
    private ConfigApn entry(String first, String user) {
        ArrayList<String> keys = new ArrayList<>(Arrays.asList("CM_GPRSentries", "CorpNet",
                "GPRSInfoAccessPointName", "UserName", "AuthType", "ProxyPort"));
        ArrayList<String> values = new ArrayList<>(Arrays.asList(first, user, "1", "8080"));
        return new ConfigApn(keys, values, context, telephony);
    }

    @Test
    public void anEntryIsAddedThenUpdatedByNameThenDeleted() {
        entry("corp.apn", "alice").configure();
        entry("corp.apn", "bob").configure();

        assertEquals(1, Carriers.rows.size());
        ContentValues row = Carriers.rows.values().iterator().next();
        assertEquals("CorpNet", row.getAsString("name"));
        assertEquals("corp.apn", row.getAsString("apn"));
        assertEquals("bob", row.getAsString("user"));
        assertEquals("8080", row.getAsString("port"));
        assertEquals("208", row.getAsString("mcc"));
        assertEquals("01", row.getAsString("mnc"));
        assertEquals(Integer.valueOf(1), row.getAsInteger("authtype"));

        entry("delete", "").configure();
        assertEquals(0, Carriers.rows.size());
    }

    @Test
    public void anEntryIsWrittenWhileTheOperatorIsNotKnownYet() {
        Shadows.shadowOf(telephony).setSimOperator("");
        entry("corp.apn", "alice").configure();

        assertEquals(1, Carriers.rows.size());
        assertEquals("corp.apn", Carriers.rows.values().iterator().next().getAsString("apn"));
    }

    @Test
    public void anEntryWithoutAnAuthTypeIsWritten() {
        new ConfigApn(new ArrayList<>(Arrays.asList("CM_GPRSentries", "CorpNet", "GPRSInfoAccessPointName")),
                new ArrayList<>(Arrays.asList("corp.apn")), context, telephony).configure();

        assertEquals(1, Carriers.rows.size());
        assertEquals("corp.apn", Carriers.rows.values().iterator().next().getAsString("apn"));
        assertEquals(Integer.valueOf(-1), Carriers.rows.values().iterator().next().getAsInteger("authtype"));
    }
}
