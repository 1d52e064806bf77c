package com.pelvaro.work.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.pelvaro.auth.AuthMan;
import com.pelvaro.work.activities.params.SignInActivityParams;
import com.pelvaro.work.authcontroller.AuthManagerSingleton;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.customviews.EditTextCustom;
import com.pelvaro.work.customviews.PasswordTextCustom;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Site;
import com.pelvaro.work.database.helpers.ApplicationHelper;
import com.pelvaro.work.database.helpers.SiteHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.accountservice.AccountServicesClient;
import com.pelvaro.work.deliveryservices.discoveryservice.parser.StoreInfo;
import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.work.presenters.impl.AuthControllerPresenterImpl;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.profile.ResourceRefreshThread;
import com.pelvaro.work.security.EntropySecretVault;
import com.pelvaro.work.security.GenericSecretVault;
import com.pelvaro.work.shareddevice.SharedDevice;
import com.tellelin.R;
import com.tellelin.start.DeviceVaults;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.auth.SignInStoreStandIn;
import standin.auth.StoreServerStandIn;

/**
 * U3: the sign-in screen of a store account nobody has signed in to logs on online: the store asks
 * for a token, the credential screen comes up, the user types user name and password, the logon
 * reaches the store's authentication service, the account is signed in with the store's token and
 * home opens; a wrong password is refused with the store's reason and the user is asked again.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineSignInTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidDatabaseHelper helper = AndroidDatabaseHelper.getHelper(app);
    private final List<Intent> started = new ArrayList<>();
    private SignInStoreStandIn store;
    private int profileId;

    /** A device of one user, with its vaults, whose user allowed what the app asked for at its first start. */
    public static void deviceOfOneUser(Application app) {
        DeviceVaults.setDeviceId(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(GenericSecretVault.create(app));
        assertTrue(EntropySecretVault.create(app));
        // the process may still hold a shared device's state from another test
        SharedDevice.setStatus(app, SharedDevice.STATUS_NOT_SHARED);
    }

    @Before
    public void storeAccount() throws Exception {
        deviceOfOneUser(app);
        store = new SignInStoreStandIn("alice", "Secret1");
        // the account as adding it leaves it (SiteHelper.addAccount): the store the roaming
        // accounts name, by its service record id and discovery address
        StoreInfo first = new AccountServicesClient(store.getAddress(), null, new HttpRequestParameters())
                .GetAccountRecord(new DSClientExecutionContext(null, app)).getDefaultAccount().getFirstStore();
        Site site = new Site(helper);
        site.m_siteName = first.getName();
        site.m_serviceRecordId = first.srid;
        site.m_hostName = first.getDiscoveryUrl().toExternalForm();
        site.m_siteType = 2;
        profileId = (int) site.create();
    }

    /** The sign-in outlives the test in the process: sign out again. */
    @After
    public void signOutAndRemoveTheAccount() throws InterruptedException {
        endRefreshes();
        AuthManagerSingleton.get().logOff();
        WorkUtils.setSecureHubSignedIn(app, false);
        AuthControllerPresenterImpl.cleanup();
        SiteHelper.deleteProfile(helper, profileId);
        store.close();
    }

    @Test
    public void theTypedCredentialsSignTheAccountInAndHomeOpens() throws Exception {
        logOn(signIn(), "alice", "Secret1");

        assertHomeOpens();
        assertTrue(store.tokens.requests.toString(), store.tokens.requests.contains("POST " + StoreServerStandIn.LOGON_ATTEMPT_PATH));
        assertEquals(AuthMan.LogonStatus.LoggedOn,
                AuthManagerSingleton.get().getCachedLogonStatusForStore(AuthManagerSingleton.getActiveStoreId()));
        // the store's services took the kept token: the installed apps were reported as alice's,
        // to the web store's own path on the store's host
        assertTrue(store.stockTakes.toString(), !store.stockTakes.isEmpty() && store.stockTakes.get(0).startsWith("alice "));
        assertTrue(store.requests.toString(), store.requests.contains("POST /Citrix/StoreWeb/Tiffany/stocktake"));
    }

    @Test
    public void aWrongPasswordIsRefusedWithTheStoresReasonAndTheUserIsAskedAgain() throws Exception {
        logOn(signIn(), "alice", "wrong");

        Intent again = waitFor(AuthControllerUIActivity.class, 600);
        assertNotNull("not asked again: " + started, again);
        assertEquals("Incorrect user name or password.", again.getStringExtra("AuthControllerErrorString"));
        assertEquals(AuthMan.LogonStatus.LoggedOff,
                AuthManagerSingleton.get().getCachedLogonStatusForStore(AuthManagerSingleton.getActiveStoreId()));
        assertTrue(store.stockTakes.isEmpty());

        logOn(again, "alice", "Secret1");
        assertHomeOpens();
    }

    /** The app list refresh that follows the sign-in keeps the store's apps as the account's rows. */
    @Test
    public void theSignInRefreshesTheAppListFromTheStore() throws Exception {
        store.addApp("Store.Mail", "Mail", "com.example.mail");
        store.addApp("Store.Notes", "Notes", "com.example.notes").autoProvision = true;
        logOn(signIn(), "alice", "Secret1");
        assertHomeOpens();

        com.pelvaro.work.database.Dao.Application mail = null;
        com.pelvaro.work.database.Dao.Application notes = null;
        for (int i = 0; i < 200 && (mail == null || notes == null); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            mail = ApplicationHelper.getApplicationByResourceId(helper, profileId, "Store.Mail");
            notes = ApplicationHelper.getApplicationByResourceId(helper, profileId, "Store.Notes");
        }
        assertNotNull("no app list after the sign-in: " + store.requests, mail);
        assertNotNull(notes);
        assertEquals("Mail", mail.m_fName);
        assertEquals("unsubscribed", mail.m_dSSubscriptionStatus);
        // enumerated with auto-provisioning: the store subscribed the user to the app it provisions
        assertEquals("subscribed", notes.m_dSSubscriptionStatus);
    }

    /** A store token that ran out is renewed with the sign-in's token: the next refresh still gets the list. */
    @Test
    public void anExpiredStoreTokenIsRenewedForTheNextRefresh() throws Exception {
        logOn(signIn(), "alice", "Secret1");
        assertHomeOpens();
        endRefreshes();
        store.addApp("Store.Mail", "Mail", "com.example.mail");
        store.tokens.expireStoreTokens();
        store.tokens.requests.clear();

        BlockingQueue<Boolean> done = new ArrayBlockingQueue<>(1);
        new ResourceRefreshThread(app, profileId, done::add).start();
        assertEquals(Boolean.FALSE, done.poll(60, TimeUnit.SECONDS));
        assertNotNull(ApplicationHelper.getApplicationByResourceId(helper, profileId, "Store.Mail"));
        assertTrue(store.tokens.requests.toString(), store.tokens.requests.contains("POST " + StoreServerStandIn.STORE_TOKEN_PATH));
    }

    /** The sign-in screen as the app opens it for the account; returns the credential screen it leads to. */
    private Intent signIn() throws Exception {
        Intent intent = SignInActivity.getLaunchIntent(app,
                new SignInActivityParams(profileId, false, SignInActivity.SignInMode.NOT_DEFINED));
        Robolectric.buildActivity(SignInActivity.class, intent).setup();
        Intent prompt = waitFor(AuthControllerUIActivity.class, 600);
        assertNotNull("no credential screen: " + started + " " + store.requests, prompt);
        return prompt;
    }

    /** The user types into the credential screen's form and taps "log on". */
    public static void logOn(Intent prompt, String user, String password) throws Exception {
        AuthControllerUIActivity screen = Robolectric.buildActivity(AuthControllerUIActivity.class, prompt).setup().get();
        Fragment form = null;
        for (int i = 0; i < 100 && (form == null || form.getView() == null); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            form = screen.getSupportFragmentManager().findFragmentById(R.id.container);
            Thread.sleep(20);
        }
        assertNotNull("no credential form", form);
        ((EditTextCustom) form.getView().findViewById(R.id.user)).setText(user);
        ((PasswordTextCustom) form.getView().findViewById(R.id.password)).setText(password);
        form.getView().findViewById(R.id.login).performClick();
    }

    private void assertHomeOpens() throws Exception {
        // the credential screen hands the way home back to the sign-in screen, which opens it
        Intent back = waitFor(SignInActivity.class, 900);
        assertNotNull("the sign-in did not finish: " + started + " " + store.requests + " " + store.tokens.requests, back);
        assertNotNull(back.getParcelableExtra("OnlineAuthSuccessWithIntent"));
        Robolectric.buildActivity(SignInActivity.class, back).setup();
        Intent home = waitFor(AllInOneActivity.class, 100);
        assertNotNull("home did not open: " + started, home);
        assertEquals(profileId, home.getIntExtra("accountDBRowIdIntentKey", -1));
    }

    /**
     * The app list refreshes that the sign-in started end (before their account goes): the profile's
     * background refresh and the resource thread it starts.
     */
    public static void endRefreshes() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            Thread refresh = null;
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                if (thread.getKey() instanceof ResourceRefreshThread) {
                    refresh = thread.getKey();
                }
                for (StackTraceElement frame : thread.getValue()) {
                    if (frame.getClassName().startsWith(ProfileData.class.getName() + "$")) {
                        refresh = thread.getKey();
                    }
                }
            }
            if (refresh == null) {
                return;
            }
            refresh.join(10000);
        }
    }

    /** Lets the main thread run until a screen of the given class is started; keeps the others started meanwhile. */
    private Intent waitFor(Class<?> screen, int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                    return next;
                }
                started.add(next);
            }
            Thread.sleep(50);
        }
        return null;
    }
}
