/*
 * Drives OfflineAuthActivity against an account whose PIN was set through OfflinePinAccount. The
 * auth presenter is first set up without UI for the profile in offline-only mode, and the screen
 * is then built with an AuthToUIData extra. A wrong PIN must show the invalid-PIN message and
 * store one failed attempt. The right PIN must then finish the screen with RESULT_OK and a result
 * intent leading home for this profile, with the failed-attempt count back at zero. The profile is
 * deleted in a finally block.
 */
package com.pelvaro.work.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelvaro.work.authcontroller.AuthToUIData;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.helpers.SiteHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.presenters.impl.AuthControllerPresenterImpl;
import com.pelvaro.work.profile.ProfileManager;
import com.pelvaro.work.shareddevice.SharedDevice;
import com.tellelin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** U4: unlocking offline with the PIN that is kept in the secret vault; a wrong PIN is refused. */
@RunWith(RobolectricTestRunner.class)
public class OfflinePinUnlockTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Polls the main looper until the container holds a fragment with a view, for up to 100 rounds
     * of 50 ms looper time plus 20 ms of sleep. It returns the last lookup, which is null or has
     * no view if the loop ran out.
     */
    private static Fragment waitForScreen(Activity screen) throws InterruptedException {
        Fragment shown = null;
        for (int i = 0; i < 100 && (shown == null || shown.getView() == null); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            shown = ((androidx.fragment.app.FragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.container);
            Thread.sleep(20);
        }
        return shown;
    }

    @Test
    public void theStoredPinUnlocksAndAWrongOneIsRefused() throws Exception {
        AndroidDatabaseHelper helper = AndroidDatabaseHelper.getHelper(app);
        // Execution context built with null as its first argument; it is passed to the presenter
        // set up below.
        DSClientExecutionContext context = new DSClientExecutionContext(null, app);
        // a device of one user (the process may still hold a shared device's state from another test)
        SharedDevice.setStatus(app, SharedDevice.STATUS_NOT_SHARED);
        int profileId = OfflinePinAccount.create(app, "482913").getProfileRowId();
        try {
            // what the sign-in screen does when it asks for the offline PIN
            AuthControllerPresenterImpl.getInstance().initWithoutUi(profileId, context, null, false, SignInActivity.SignInMode.OFFLINE_ONLY, null);
            // The AuthToUIData carries the user name alice, this profile id and the offline-only
            // mode; its other arguments are null, false or -1.
            Intent intent = new Intent(app, OfflineAuthActivity.class).putExtra(SignInActivity.OFFLINE_AUTH_DATA,
                    new AuthToUIData(null, "alice", false, profileId, false, SignInActivity.SignInMode.OFFLINE_ONLY, null, false, -1, -1, null, false));
            ActivityController<OfflineAuthActivity> controller = Robolectric.buildActivity(OfflineAuthActivity.class, intent).setup();
            OfflineAuthActivity screen = controller.get();

            Fragment pin = waitForScreen(screen);
            assertNotNull("no PIN screen", pin);
            ((EditText) pin.getView().findViewById(R.id.hiddenEditText)).setText("111111");
            TextView message = null;
            // Polls up to 200 rounds until the hint text is non-empty, fetching the fragment again
            // each round in case it was replaced.
            for (int i = 0; i < 200 && (message == null || message.getText().length() == 0); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                message = waitForScreen(screen).getView().findViewById(R.id.hintOrErrorText);
                Thread.sleep(20);
            }
            // The expected text is the invalid-PIN string formatted with the argument "14",
            // compared in full.
            assertEquals(app.getString(R.string.strOfflineNumericPinInvalid, "14"), message.getText().toString());
            // The wrong PIN is counted once in the stored profile, which is read fresh from the
            // database.
            assertEquals(1, ProfileManager.getProfile(helper, profileId).getOfflinePasswordFailedAttempts());

            ((EditText) waitForScreen(screen).getView().findViewById(R.id.hiddenEditText)).setText("482913");
            // Up to 200 rounds, about 10 s of looper time, for the screen to finish after the
            // right PIN.
            for (int i = 0; i < 200 && !screen.isFinishing(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(20);
            }
            assertTrue(screen.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
            // The result intent wraps the home intent under OnlineAuthSuccessWithIntent, and that
            // intent must target AllInOneActivity with this profile's row id.
            Intent home = shadowOf(screen).getResultIntent().getParcelableExtra("OnlineAuthSuccessWithIntent");
            assertEquals(AllInOneActivity.class.getName(), home.getComponent().getClassName());
            assertEquals(profileId, home.getIntExtra("accountDBRowIdIntentKey", -1));
            // A successful unlock resets the stored failed-attempt count from 1 to 0.
            assertEquals(0, ProfileManager.getProfile(helper, profileId).getOfflinePasswordFailedAttempts());
        } finally {
            SiteHelper.deleteProfile(helper, profileId);
        }
    }
}
