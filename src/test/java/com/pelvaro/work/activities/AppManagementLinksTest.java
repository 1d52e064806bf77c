/*
 * Resolves each link through the manifest's intent filters, starts the screen it lands on, and
 * checks where that screen hands off. The launch link is followed into
 * AppManagementWorkerActivity, and the looper is polled until an error dialog with a positive
 * button appears. The menu link returns home with the MenuNav extra. The device registration link
 * forwards to the worker only after the ops flag is written, using the account's service record id
 * as the store. Each link screen finishes itself after starting the next one.
 */
package com.pelvaro.work.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Site;
import com.pelvaro.work.featureflag.FeatureFlagController;
import com.tellelin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** App-management links as a store page or an app sends them: the link screen hands the job to the worker. */
@RunWith(RobolectricTestRunner.class)
public class AppManagementLinksTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent link(String uri) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // the link reaches the screen the manifest names for its scheme
        view.setComponent(app.getPackageManager().resolveActivity(view, 0).getComponentInfo().getComponentName());
        return view;
    }

    @Test
    public void launchLinkForAnUnknownStoreEndsInAnErrorTheUserDismisses() throws Exception {
        Intent view = link("com.pelvaro.x1://AppMgmt/AppLaunch?store=unknown-store&app=mail");
        assertEquals(AppManagementActivity.class.getName(), view.getComponent().getClassName());
        Activity linkScreen = Robolectric.buildActivity(AppManagementActivity.class, view).setup().get();

        Intent work = shadowOf(linkScreen).getNextStartedActivity();
        assertTrue(linkScreen.isFinishing());
        assertEquals(AppManagementWorkerActivity.class.getName(), work.getComponent().getClassName());
        // The link's last path segment becomes the worker intent's action, and each query
        // parameter becomes an extra of the same name.
        assertEquals("AppLaunch", work.getAction());
        assertEquals("unknown-store", work.getStringExtra("store"));
        assertEquals("mail", work.getStringExtra("app"));

        ActivityController<AppManagementWorkerActivity> workerScreen = Robolectric.buildActivity(AppManagementWorkerActivity.class, work).setup();
        Activity worker = workerScreen.get();
        Dialog shown = null;
        // Up to 100 rounds, each advancing the main looper 100 ms and waiting 30 ms. The round
        // ends once the latest dialog is showing and contains the positive button, which tells the
        // error dialog apart from any other dialog.
        for (int i = 0; i < 100 && shown == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != null && latest.isShowing() && latest.findViewById(R.id.positive_btn) != null) {
                shown = latest;
            }
            Thread.sleep(30);
        }
        assertNotNull("no error was shown", shown);
        shown.findViewById(R.id.positive_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Dismissing the error is what finishes the worker screen.
        assertTrue(worker.isFinishing());
        // the finished screen goes away, as the system ends it
        workerScreen.pause().stop().destroy();
    }

    @Test
    public void menuLinkBringsBackTheHomeScreen() {
        Activity linkScreen = Robolectric.buildActivity(AppManagementActivity.class,
                link("com.pelvaro.meatwork://AppMgmt/MenuNav")).setup().get();

        Intent home = shadowOf(linkScreen).getNextStartedActivity();
        assertEquals(AllInOneActivity.class.getName(), home.getComponent().getClassName());
        // The default of false makes a missing MenuNav extra fail the check.
        assertTrue(home.getBooleanExtra("MenuNav", false));
        assertTrue(linkScreen.isFinishing());
    }

    @Test
    public void deviceRegistrationLinkGoesToTheWorkerForTheAccountsStoreOnlyWhenTheFlagIsOn() {
        Site account = new Site(AndroidDatabaseHelper.getHelper(app));
        account.m_siteName = "Store";
        account.m_serviceRecordId = "Store1";
        // The worker is expected to take its store from this account's service record id, Store1.
        account.create();
        // the app's database helper outlives the test, so the account row goes when it is done
        try {
            Intent view = link("ctxauth://AppMgmt/UserReg");
            assertEquals(AADDeviceRegisterActivity.class.getName(), view.getComponent().getClassName());

            Activity off = Robolectric.buildActivity(AADDeviceRegisterActivity.class, view).setup().get();
            // With the flag unset, the screen starts nothing and only finishes.
            assertNull(shadowOf(off).getNextStartedActivity());
            assertTrue(off.isFinishing());

            // Once the flag is written to shared preferences, a new screen for the same link
            // forwards to the worker instead.
            FeatureFlagController.setOpsFlagInSharedPreferences("aad.user.registration", 2);
            Activity on = Robolectric.buildActivity(AADDeviceRegisterActivity.class, view).setup().get();
            Intent work = shadowOf(on).getNextStartedActivity();
            assertEquals(AppManagementWorkerActivity.class.getName(), work.getComponent().getClassName());
            assertEquals("UserReg", work.getAction());
            assertEquals("Store1", work.getStringExtra("store"));
            assertTrue(on.isFinishing());
        } finally {
            account.delete();
        }
    }
}
