/*
 * Opens the PIN creation screen the way account setup does. A PreAccountCreationData carrying
 * store metadata with the PIN rules is passed to OfflinePasswordCreationActivity.startActivity
 * from a bare caller activity, and the intent that call starts is used to build the screen. Two
 * different six-digit PINs are typed. The test polls the container's fragment until its hint text
 * shows the mismatch message, then checks that the fragment back stack is empty.
 */
package com.pelvaro.work.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelvaro.work.Constants;
import com.pelvaro.work.deliveryservices.accountservice.parser.AccountInfo;
import com.pelvaro.work.profile.management.AccountInputData;
import com.pelvaro.work.profile.management.PreAccountCreationData;
import com.tellelin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.URL;
import java.time.Duration;
import java.util.HashMap;

/**
 * Creating the offline PIN while the first account is added: the store's rules ask for a numeric
 * PIN of six digits; a confirmation that differs is refused and the user starts over.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflinePinCreationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Types without waiting, so the container's fragment must already have a view when this is
     * called.
     */
    private static void type(Activity screen, String pin) {
        Fragment shown = ((androidx.fragment.app.FragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.container);
        ((EditText) shown.getView().findViewById(R.id.hiddenEditText)).setText(pin);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aConfirmationThatDiffersIsRefusedOnTheCreateScreen() throws Exception {
        // The rules are given as store metadata keyed by plain strings, as a store would report
        // them.
        AccountInfo store = new AccountInfo();
        HashMap<String, String> rules = new HashMap<>();
        rules.put("PASSCODE_TYPE", "Numeric");
        rules.put("PASSCODE_MIN_LENGTH", "6");
        store.setMetaDataProperties(rules);
        PreAccountCreationData data = new PreAccountCreationData(new AccountInputData(new URL("http://127.0.0.1:1/"),
                "127.0.0.1:1", Constants.ServerType.X1_STOREFRONT, "alice", "secret", "", null), null, null, null);
        data.setAccountInfo(store);

        // A bare Activity is the caller so that the intent startActivity sends can be read from
        // its shadow instead of being run.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        OfflinePasswordCreationActivity.startActivity(caller, data);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        ActivityController<OfflinePasswordCreationActivity> screen = Robolectric.buildActivity(OfflinePasswordCreationActivity.class, intent).setup();
        Fragment shown = null;
        // Waits up to 100 rounds for any fragment in the container; whether it has a view is not
        // checked here.
        for (int i = 0; i < 100 && shown == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            shown = screen.get().getSupportFragmentManager().findFragmentById(R.id.container);
            Thread.sleep(20);
        }
        assertNotNull("no PIN screen", shown);

        // The first PIN is the entry and the second, which differs only in its last digit, is the
        // confirmation.
        type(screen.get(), "482913");
        type(screen.get(), "482914");
        TextView message = null;
        // Looks the fragment up again each round and null-checks its view, since the container may
        // hold a new fragment whose view is not yet created.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Fragment now = screen.get().getSupportFragmentManager().findFragmentById(R.id.container);
            message = now.getView() == null ? null : now.getView().findViewById(R.id.hintOrErrorText);
            // contentEquals compares the string with the TextView's CharSequence without
            // converting it.
            if (message != null && app.getString(R.string.strEnteredPasswordsDoNotMatch).contentEquals(message.getText())) {
                break;
            }
            Thread.sleep(20);
        }
        assertEquals(app.getString(R.string.strEnteredPasswordsDoNotMatch), message.getText().toString());
        // back on the create screen: nothing is left to go back to
        assertEquals(0, screen.get().getSupportFragmentManager().getBackStackEntryCount());
    }
}
