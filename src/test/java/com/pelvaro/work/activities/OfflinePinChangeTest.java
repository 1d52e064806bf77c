/*
 * Drives the offline PIN creation screen for an expired PIN. The account is created with an old
 * PIN and the PIN is marked expired. The exception the expiry check throws then goes into the
 * intent that opens the screen. The new PIN is typed twice, and the test waits for the screen to
 * finish with RESULT_OK. It then checks the vault and the expiry flag on a freshly loaded profile,
 * and deletes the profile in a finally block whatever the outcome.
 */
package com.pelvaro.work.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.helpers.SiteHelper;
import com.pelvaro.work.exception.OfflinePasswordCreationException;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.profile.ProfileManager;
import com.tellelin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** U5: changing an expired offline PIN on the creation screen; the vault then holds the new PIN only. */
@RunWith(RobolectricTestRunner.class)
public class OfflinePinChangeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Waits until the container holds a fragment that has a view, then puts the whole PIN into its
     * hidden field at once; the final idle lets the screen react before the next entry.
     */
    private static void type(FragmentActivity screen, String pin) throws InterruptedException {
        Fragment shown = null;
        for (int i = 0; i < 100 && (shown == null || shown.getView() == null); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            shown = screen.getSupportFragmentManager().findFragmentById(R.id.container);
            Thread.sleep(20);
        }
        assertNotNull("no PIN screen", shown);
        ((EditText) shown.getView().findViewById(R.id.hiddenEditText)).setText(pin);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theNewPinReplacesTheOldOne() throws Exception {
        AndroidDatabaseHelper helper = AndroidDatabaseHelper.getHelper(app);
        ProfileData profile = OfflinePinAccount.create(app, "482913");
        int profileId = profile.getProfileRowId();
        try {
            // the PIN has expired: unlocking with it leads to the change screen, with the PIN the user typed
            profile.expireOfflinePassword();
            // Stays null unless the expiry check throws, so assertNotNull fails if the PIN was not
            // seen as expired.
            OfflinePasswordCreationException expired = null;
            try {
                profile.checkOfflinePasswordExpiry();
            } catch (OfflinePasswordCreationException e) {
                expired = e;
            }
            assertNotNull(expired);
            // The intent comes from SignInActivity's own builder, given the profile id, the old
            // PIN and the expiry exception.
            OfflinePasswordCreationActivity screen = Robolectric.buildActivity(OfflinePasswordCreationActivity.class,
                    SignInActivity.getOfflinePasswordCreationIntent(app, profileId, true, "482913", null, expired)).setup().get();
            // The first call types the new PIN and the second its confirmation; they match, so the
            // change can complete.
            type(screen, "739164");
            type(screen, "739164");
            // Up to 200 rounds, about 10 s of looper time, for the screen to finish.
            for (int i = 0; i < 200 && !screen.isFinishing(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(20);
            }
            assertTrue(screen.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
            // Afterwards only the new PIN validates against the site.
            assertTrue(SiteHelper.validateOfflinePassword(profile.m_site, "739164"));
            assertFalse(SiteHelper.validateOfflinePassword(profile.m_site, "482913"));
            // The profile is reloaded, so the cleared expiry must be stored in the database and
            // not only in the in-memory profile.
            assertFalse(ProfileManager.getProfile(helper, profileId).m_site.isOfflinePasswordExpired());
        } finally {
            SiteHelper.deleteProfile(helper, profileId);
        }
    }
}
