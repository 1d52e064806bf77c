/*
 * Queries the MAM provider through the app's content resolver: asked for version 1, it must answer
 * a one-row cursor holding MAMProvider.MY_API_VERSION; asked for the version just above that, it
 * must answer null.
 */
package com.pelvaro.work.MAM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The MAM API that wrapped apps query, as the manifest registers it: versions 1 to 18 are served. */
@RunWith(RobolectricTestRunner.class)
public class MAMProviderTest {
    /**
     * Passes the asked version as the value of the query parameter named 0 on path p0 and returns
     * whatever cursor the registered provider gives, which may be null.
     */
    private static Cursor apiVersion(String asked) {
        Uri uri = Uri.parse("content://com.pelvaro.work.MAMProvider/p0?0=" + asked);
        return RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null);
    }

    @Test
    public void aWrappedAppLearnsTheApiVersionAndAnUnknownVersionIsRefused() {
        try (Cursor cursor = apiVersion("1")) {
            assertTrue(cursor.moveToFirst());
            assertEquals(MAMProvider.MY_API_VERSION, cursor.getInt(0));
        }
        assertNull(apiVersion(String.valueOf(MAMProvider.MY_API_VERSION + 1)));
    }
}
