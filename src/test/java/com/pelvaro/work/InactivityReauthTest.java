/*
 * Checks the inactivity re-authentication of a settings screen for a store account whose offline
 * timer is 1. The fixture creates the account row with a host on a StoreServerStandIn, makes the
 * profile visible, and removes the row afterwards. settings() opens the screen and confirms it
 * starts with no sign-in. signIn() polls the main looper for a started activity without taking it
 * off the queue. Time moves only through ShadowSystemClock, between pause and resume, and
 * store.requests records what the screen asked the store.
 */
package com.pelvaro.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.pelvaro.work.activities.PreferenceHolderActivity;
import com.pelvaro.work.activities.SignInActivity;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Site;
import com.pelvaro.work.database.helpers.SiteHelper;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.profile.ProfileManager;
import com.tellelin.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import standin.services.StoreServerStandIn;

/**
 * U15: a screen under the auth handler (settings) of a store account whose inactivity timer is one
 * minute: resumed within the minute it lets the user stay; resumed after it, it checks the account
 * with the store and asks for the offline credentials again (a sign-in that ends without signing in
 * closes the screen); a touch starts the time again; without a network it asks for a sign-in at
 * once, whose result keeps the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class InactivityReauthTest {
    /**
     * The helper is shared by the fixture, the cleanup and the screen under test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidDatabaseHelper helper = AndroidDatabaseHelper.getHelper(app);
    private StoreServerStandIn store;
    private int profileId;

    /** The account as a sign-in leaves it: in use from now, the store's inactivity time one minute. */
    @Before
    public void signedInAccount() throws Exception {
        store = new StoreServerStandIn(0);
        Site site = new Site(helper);
        site.m_siteName = "Store";
        // The path appended here is exactly what the store later records: "[GET
        // /Citrix/Roaming/accounts]".
        site.m_hostName = store.getAddress() + "/Citrix/Roaming/accounts";
        site.m_OfflineTimer = 1;
        // create() returns the new row id, which the screen receives as accountDBRowIdIntentKey.
        profileId = (int) site.create();
        ProfileManager.getProfile(helper, profileId).setProfileVisible();
    }

    @After
    public void removeAccount() {
        // The row is deleted after each test so the next one starts from a fresh account.
        SiteHelper.deleteProfile(helper, profileId);
        store.close();
    }

    @Test
    public void resumingAfterTheInactivityTimeAsksForCredentialsAndBeforeItDoesNot() throws Exception {
        ActivityController<PreferenceHolderActivity> controller = settings();
        Activity screen = controller.get();
        // A freshly opened screen asks for nothing.
        assertNull(signIn(screen, 20));

        controller.pause();
        // 50 seconds stays under the one-minute timer, so resuming must not ask.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(50));
        controller.resume();
        assertNull("asked for credentials before the minute passed", signIn(screen, 20));
        // Within the time the store is not asked either.
        assertEquals(0, store.requests.size());

        controller.pause();
        // 50 + 20 = 70 seconds since the screen opened is past the minute; the earlier resume did
        // not restart the time.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
        controller.resume();
        // More rounds here, because the screen first checks the account with the store before
        // asking.
        Intent asked = signIn(screen, 200);
        assertNotNull("no sign-in after the minute passed", asked);
        assertEquals(SignInActivity.class.getName(), asked.getComponent().getClassName());
        assertEquals(SignInActivity.SignInMode.OFFLINE_ONLY, asked.getSerializableExtra("signInMode"));
        assertEquals(profileId, asked.getIntExtra("profileId", -1));
        // Taking the for-result entry shows the sign-in was started with
        // REQUEST_CODE_SIGNIN_ACTIVITY.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Constants.REQUEST_CODE_SIGNIN_ACTIVITY, request.requestCode);
        // Exactly one request, a GET to the account path.
        assertEquals("[GET /Citrix/Roaming/accounts]", store.requests.toString());

        // the sign-in ends without signing in: the screen is not left open signed out
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        // A cancelled sign-in closes the screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aTouchWithinTheTimeCountsTheTimeFromTheTouch() throws Exception {
        ActivityController<PreferenceHolderActivity> controller = settings();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(50));
        // The touch comes 50 seconds in; the next 20 seconds make 70 since opening but only 20
        // since the touch, so no sign-in is due.
        controller.get().onUserInteraction();
        controller.pause();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
        controller.resume();
        assertNull("asked for credentials although the user was active", signIn(controller.get(), 20));
        // The recorded requests serve as the failure message, to show what was asked.
        assertTrue(store.requests.toString(), store.requests.isEmpty());
        controller.pause();
    }

    @Test
    public void withoutANetworkAnExpiredTimeAsksForASignInWithoutAskingTheStore() throws Exception {
        ActivityController<PreferenceHolderActivity> controller = settings();
        controller.pause();
        // Both network types and the active network are removed, so the screen sees no connection.
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        connectivity.setActiveNetworkInfo(null);
        // Two minutes is well past the one-minute timer.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        controller.resume();

        Intent asked = signIn(controller.get(), 20);
        assertNotNull("no sign-in after the minute passed", asked);
        // Offline, the screen asks for an ordinary sign-in that returns its result, instead of an
        // offline-only one.
        assertEquals(SignInActivity.SignInMode.NOT_DEFINED, asked.getSerializableExtra("signInMode"));
        assertTrue(asked.getBooleanExtra("returnResult", false));
        assertTrue(store.requests.toString(), store.requests.isEmpty());

        // the sign-in screen answers with its result: signed in, the screen stays
        shadowOf(controller.get()).receiveResult(asked, Activity.RESULT_OK,
                SignInActivity.getResultIntent(AsyncTaskStatus.StatusSuccess, 0));
        // A successful sign-in result keeps the screen open.
        assertFalse(controller.get().isFinishing());
        controller.pause();
    }

    /**
     * Opens the settings screen for the account row as a MAM server on the about fragment, and
     * checks that opening alone asks for no sign-in.
     */
    private ActivityController<PreferenceHolderActivity> settings() throws InterruptedException {
        Intent intent = new Intent(app, PreferenceHolderActivity.class)
                .putExtra("accountDBRowIdIntentKey", profileId)
                .putExtra("typeOfServerIntentKey", ServerType.MAM_TYPE)
                .putExtra("preferenceActivityFragementKey", R.id.about);
        ActivityController<PreferenceHolderActivity> controller =
                Robolectric.buildActivity(PreferenceHolderActivity.class, intent).setup();
        assertNull(signIn(controller.get(), 20));
        return controller;
    }

    /**
     * Idles the main looper up to rounds times, returning the first started activity. peek leaves
     * it queued, so a caller can still take it with getNextStartedActivityForResult.
     */
    private static Intent signIn(Activity screen, int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(screen).peekNextStartedActivity();
            if (next != null) {
                return next;
            }
            // Sleeping 30 ms between rounds lets work off the main thread, such as the store
            // check, post its result.
            Thread.sleep(30);
        }
        // null means nothing was started within the rounds.
        return null;
    }
}
