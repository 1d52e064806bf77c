/*
 * Drives one branding download through BrandingHelper against a StoreServerStandIn, then reads the
 * result back through BrandingLoader, the way the home screen does. It checks three effects: the
 * app's branded flag, that the server was asked for the header logo file, and that the loader
 * returns a decoded bitmap.
 */
package com.pelvaro.work.branding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pelvaro.work.activities.BrandingLoader;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.branding.BrandingServicesClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.services.StoreServerStandIn;

/**
 * The store's branding, downloaded as the account refresh does it before the account row exists:
 * the header logo the catalogue names is kept, and the home screen's branding loader finds it.
 */
@RunWith(RobolectricTestRunner.class)
public class BrandingDownloadTest {
    private StoreServerStandIn store;

    /**
     * Runs after the test even when an assertion fails, so the server opened in the test is closed
     * each time.
     */
    @After
    public void stop() throws Exception {
        store.close();
    }

    @Test
    public void theCataloguesHeaderLogoIsKeptForTheHomeScreen() throws Exception {
        store = new StoreServerStandIn(0);
        Context app = RuntimeEnvironment.getApplication();
        AndroidDatabaseHelper db = AndroidDatabaseHelper.getHelper(app);

        BrandingHelper.updateBrandingInfo(-1, new DSClientExecutionContext(null, app),
                new BrandingServicesClient(store.getAddress(), null, null), db);

        assertTrue(WorkUtils.isServerBranded(app));
        // The whole request log doubles as the failure message, so a missing logo request shows
        // every path that was asked for.
        assertTrue(store.requests.toString(), store.requests.toString().contains("header.png"));
        // The same -1 as the download, so the loader looks up what that call stored. Calling
        // loadInBackground directly runs it on the test thread.
        BrandingLoader.BrandingLoaderResult shown = new BrandingLoader(app, -1).loadInBackground();
        assertNotNull(shown.bitmap);
        // Width 1 is the size the test expects of the header image the server serves.
        assertEquals(1, shown.bitmap.getWidth());
    }
}
