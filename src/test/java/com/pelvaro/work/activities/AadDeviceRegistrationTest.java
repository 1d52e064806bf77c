package com.pelvaro.work.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Site;
import com.pelvaro.work.database.Dao.SiteServices;
import com.pelvaro.work.database.helpers.AccountServicesHelper;
import com.pelvaro.work.database.helpers.SiteHelper;
import com.tellelin.R;
import com.tellelin.start.DeviceVaults;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

import standin.auth.StoreServerStandIn;

/**
 * U10: the device registration screen, as the app starts it for a signed-in store account, gets
 * the store's app at the sign-in service, signs in through the sign-in library and has the store validate the token
 * carrying the device id; the outcome is shown and "ok" leads home.
 */
@RunWith(RobolectricTestRunner.class)
public class AadDeviceRegistrationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MSALActivity> screen;

    @Test
    public void theStoreValidatesTheDevicesTokenAndSuccessIsShown() throws Exception {
        DeviceVaults.setDeviceId(app);
        try (StoreServerStandIn store = new StoreServerStandIn(0, "alice", "Secret1")) {
            Dialog shown = register(store.baseUrl() + StoreServerStandIn.AAD_CLIENT_DETAILS_PATH,
                    store.baseUrl() + StoreServerStandIn.AAD_VALIDATE_PATH);

            assertEquals(Collections.singletonMap("5f3a9c2e81d4b607", "user@localhost"), store.aadDevices);
            assertEquals(app.getString(R.string.aad_registration_success), message(shown));
            ((AlertDialog) shown).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent home = shadowOf(app).getNextStartedActivity();
            assertEquals(AllInOneActivity.class.getName(), home.getComponent().getClassName());
        }
    }

    @Test
    public void withoutTheStoresSignInAppNothingIsValidatedAndFailureIsShown() throws Exception {
        try (StoreServerStandIn store = new StoreServerStandIn(0, "alice", "Secret1")) {
            Dialog shown = register(store.baseUrl() + "/Citrix/Store/aad/none",
                    store.baseUrl() + StoreServerStandIn.AAD_VALIDATE_PATH);

            assertTrue(store.aadDevices.isEmpty());
            assertEquals(app.getString(R.string.aad_registration_failure), message(shown));
        }
    }

    @Test
    public void theOutcomeIsShownAgainWhenTheScreenIsRecreated() throws Exception {
        DeviceVaults.setDeviceId(app);
        try (StoreServerStandIn store = new StoreServerStandIn(0, "alice", "Secret1")) {
            register(store.baseUrl() + StoreServerStandIn.AAD_CLIENT_DETAILS_PATH,
                    store.baseUrl() + StoreServerStandIn.AAD_VALIDATE_PATH);

            // a configuration change recreates the screen while the outcome is shown
            screen.recreate();
            DialogFragment outcome = (DialogFragment) screen.get().getSupportFragmentManager()
                    .findFragmentByTag("AAD device registration dialogue");
            assertTrue(outcome.getDialog().isShowing());
            assertEquals(app.getString(R.string.aad_registration_success), message(outcome.getDialog()));
            // the recreated screen does not register again (that would show a second outcome)
            for (int i = 0; i < 100; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(30);
            }
            assertEquals(1, screen.get().getSupportFragmentManager().getFragments().size());
        }
    }

    /** A store account whose services name the store's device registration addresses; the screen as the app starts it. */
    private Dialog register(String clientDetails, String validate) throws Exception {
        AndroidDatabaseHelper helper = AndroidDatabaseHelper.getHelper(app);
        Site site = new Site(helper);
        site.m_siteName = "Store";
        site.m_hostName = validate.substring(0, validate.indexOf("/Citrix/")) + "/Citrix/Roaming/Accounts";
        int profileId = (int) site.create();
        try {
            SiteServices services = AccountServicesHelper.getAccountServices(helper, profileId);
            services.create();
            services.m_aADDeviceComplianceGetClientDetails = clientDetails;
            services.m_aADDeviceComplianceValidateToken = validate;
            services.update();

            Intent intent = new Intent().setClass(app, MSALActivity.class).putExtra("profileRowId", profileId);
            screen = Robolectric.buildActivity(MSALActivity.class, intent).setup();
            Dialog shown = null;
            for (int i = 0; i < 300 && shown == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                DialogFragment outcome = (DialogFragment) screen.get().getSupportFragmentManager()
                        .findFragmentByTag("AAD device registration dialogue");
                if (outcome != null && outcome.getDialog() != null && outcome.getDialog().isShowing()) {
                    shown = outcome.getDialog();
                }
                Thread.sleep(30);
            }
            assertNotNull("no outcome was shown", shown);
            return shown;
        } finally {
            SiteHelper.deleteProfile(helper, profileId);
        }
    }

    private static String message(Dialog dialog) {
        return String.valueOf(shadowOf((AlertDialog) dialog).getMessage());
    }
}
