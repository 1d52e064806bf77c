/*
 * Registers two in-memory content providers under the receiver and secure-hub authorities and
 * checks what XmhlApi writes to and reads from them. Each value is a blob keyed by a type string
 * and is written to both providers. Reads use the receiver first and fall back to the secure hub
 * when the receiver has no row. The tests cover encryption of sign-in info, trimming on read,
 * clearing, the token lifetime, a value never written, and a blob that does not decrypt.
 */
package com.pelvaro.xmhl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

/**
 * X5: what the companion apps share through the XMHL storage providers. The two providers are
 * plain in-memory tables here; the test reads what XmhlApi wrote through them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class XmhlSecureStorageTest {

    /** A storage provider of a companion app: type -> blob. */
    public static class MemoryStorage extends ContentProvider {
        /**
         * Keyed by the "type" value; package-private, so the tests read and change stored blobs
         * directly.
         */
        final Map<String, byte[]> rows = new HashMap<>();

        @Override public boolean onCreate() { return true; }

        /**
         * Replaces any earlier blob of the same type and returns the given uri.
         */
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.put(values.getAsString("type"), values.getAsByteArray("data"));
            return uri;
        }

        /**
         * Looks up the type given as the first selection argument. It returns a one-column cursor
         * with one row, or an empty cursor when the type is absent; projection, selection text and
         * sort order are ignored.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[] { "data" });
            if (rows.containsKey(args[0])) {
                cursor.addRow(new Object[] { rows.get(args[0]) });
            }
            return cursor;
        }

        @Override public int delete(Uri uri, String selection, String[] args) {
            // Removes by the first argument and reports 1 if a row was removed, else 0.
            return rows.remove(args[0]) != null ? 1 : 0;
        }

        /**
         * Updates change nothing; values arrive only through insert.
         */
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        @Override public String getType(Uri uri) { return null; }
    }

    private Context context;
    private MemoryStorage receiver;
    private MemoryStorage secureHub;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Each setupContentProvider call creates a new provider and registers it under its
        // authority, so every test starts with two empty maps.
        receiver = Robolectric.setupContentProvider(MemoryStorage.class, "com.pelvaro.xmhl.receiver");
        secureHub = Robolectric.setupContentProvider(MemoryStorage.class, "com.pelvaro.xmhl.securehub");
    }

    @Test
    public void signInInfoIsStoredEncryptedInBothAppsAndReadBackTrimmed() {
        XmhlApi.setAuthInfo(context, new SecureStorage.AuthInfo(" https://store.example ", "alice ", "store1"));

        // Sign-in info goes under type "1" in both providers, with identical bytes.
        byte[] stored = receiver.rows.get("1");
        assertNotNull(stored);
        assertArrayEquals(stored, secureHub.rows.get("1"));
        // ISO-8859-1 turns each byte into one char, so this checks that the user name does not
        // appear as plain bytes anywhere in the blob.
        assertFalse(new String(stored, java.nio.charset.StandardCharsets.ISO_8859_1).contains("alice"));

        SecureStorage.AuthInfo read = XmhlApi.getAuthInfo(context);
        // The spaces around the server and the user are gone on read.
        assertEquals("https://store.example", read.server);
        assertEquals("alice", read.user);
        assertEquals("store1", read.storeId);

        XmhlApi.clearAuthInfo(context);
        assertNull(XmhlApi.getAuthInfo(context));
    }

    @Test
    public void readsPreferTheReceiverAndFallBackToTheOtherApp() {
        // Saves the secure hub's blob for 1, writes 0 to both providers, then puts the saved blob
        // back into the secure hub only. The receiver now holds 0 and the secure hub holds 1.
        XmhlApi.setSecureHubMobileAppAggregationValue(context, 1);
        byte[] enabled = secureHub.rows.get("3");
        XmhlApi.setSecureHubMobileAppAggregationValue(context, 0);
        secureHub.rows.put("3", enabled);

        // The receiver's 0 wins; once its row is removed, the read falls back to the secure hub's
        // 1.
        assertEquals(0, XmhlApi.getSecureHubMobileAppAggregationValue(context));
        receiver.rows.remove("3");
        assertEquals(1, XmhlApi.getSecureHubMobileAppAggregationValue(context));
    }

    @Test
    public void tokenLifetimeIsKeptUntilCleared() {
        // "1.02:00:30" reads as 1 day, 2 hours, 0 minutes and 30 seconds: 86400 + 7200 + 30 =
        // 93630.
        XmhlApi.setAthenaTokenDurationInSeconds(context, XmhlUtil.convertTokenLifetimeToSeconds("1.02:00:30"));
        assertEquals(93630L, XmhlApi.getAthenaTokenDurationInSeconds(context));

        XmhlApi.clearAthenaTokenDuration(context);
        // After clearing, the read returns the INVALID_ATHENA_TOKEN_DURATION constant.
        assertEquals(XMHLConstants.INVALID_ATHENA_TOKEN_DURATION, XmhlApi.getAthenaTokenDurationInSeconds(context));
    }

    @Test
    public void aValueNeverWrittenReadsAsNotFound() {
        // An aggregation value never written reads as -1.
        assertEquals(-1, XmhlApi.getSecureHubMobileAppAggregationValue(context));
    }

    @Test
    public void aBlobThatDoesNotDecryptReadsAsNothing() {
        // Eighteen arbitrary bytes under type "1" do not decrypt, so getAuthInfo returns null
        // rather than throwing.
        receiver.rows.put("1", new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18 });
        assertNull(XmhlApi.getAuthInfo(context));
    }
}
