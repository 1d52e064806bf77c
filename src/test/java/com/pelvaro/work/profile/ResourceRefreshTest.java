package com.pelvaro.work.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.pelvaro.work.MAM.AuthenticateToStoreTest;
import com.pelvaro.work.activities.SignInActivity;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.SiteServices;
import com.pelvaro.work.database.helpers.AccountServicesHelper;
import com.pelvaro.work.database.helpers.ApplicationHelper;
import com.pelvaro.work.database.helpers.SiteHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.presenters.impl.AuthControllerPresenterImpl;
import com.tellelin.start.DeviceVaults;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.services.StoreServerStandIn;

/**
 * The app list refresh of a store account (the thread the profile starts for it) against the store
 * stand-in: what it keeps when the store drops an app, when the user's password changed since the
 * sign-in, and when the store's endpoints document leaves its services out.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceRefreshTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidDatabaseHelper helper = AndroidDatabaseHelper.getHelper(app);
    private StoreServerStandIn store;
    private int profileId = -1;

    @Before
    public void storeAccount() throws Exception {
        DeviceVaults.setUp(app);
        store = new StoreServerStandIn(0);
        store.addApp("Store.Mail", "Mail", "com.example.mail");
        store.addApp("Store.Notes", "Notes", "com.example.notes");
        profileId = AuthenticateToStoreTest.addStoreAccount(helper, store);
    }

    @After
    public void removeTheAccount() {
        SiteHelper.deleteProfile(helper, profileId);
        store.close();
    }

    /** Runs the refresh as the profile starts it; returns whether it reported the user's credentials changed. */
    private boolean refresh() throws Exception {
        BlockingQueue<Boolean> done = new ArrayBlockingQueue<>(1);
        new ResourceRefreshThread(app, profileId, done::add).start();
        Boolean credentialsChanged = done.poll(60, TimeUnit.SECONDS);
        assertNotNull("the refresh did not end", credentialsChanged);
        return credentialsChanged;
    }

    private com.pelvaro.work.database.Dao.Application row(String resourceId) {
        return ApplicationHelper.getApplicationByResourceId(helper, profileId, resourceId);
    }

    @Test
    public void anAppTheStoreNoLongerOffersLeavesTheAccount() throws Exception {
        assertFalse(refresh());
        assertNotNull(row("Store.Mail"));
        assertNotNull(row("Store.Notes"));

        store.apps.remove("Store.Notes");
        assertFalse(refresh());
        assertNotNull(row("Store.Mail"));
        assertNull(row("Store.Notes"));
    }

    /**
     * The store can't enumerate for a user whose password changed: the profile's refresh keeps the
     * list it had, logs the account off and opens the sign-in screen, which is told why.
     */
    @Test
    public void aPasswordChangedSinceTheSignInSendsTheUserToSignInAgain() throws Exception {
        assertFalse(refresh());
        store.apps.remove("Store.Notes");
        store.passwordChangedSinceSignIn = true;

        try {
            ProfileHelper.refreshResourceList(new DSClientExecutionContext(null, app), ProfileManager.getProfile(helper, profileId));
            Intent signIn = null;
            for (int i = 0; i < 200 && signIn == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                signIn = shadowOf(app).getNextStartedActivity();
                Thread.sleep(50);
            }
            assertNotNull("the sign-in screen did not open", signIn);
            assertEquals(SignInActivity.class.getName(), signIn.getComponent().getClassName());
            assertTrue(AuthControllerPresenterImpl.getInstance().isCharlotteError());
            assertNotNull(row("Store.Notes"));
        } finally {
            AuthControllerPresenterImpl.cleanup();
        }
    }

    /** A service the store turned off keeps the address the account had; the list still comes from it. */
    @Test
    public void anEndpointsDocumentWithoutTheResourcesServiceKeepsTheStoredAddress() throws Exception {
        String resources = AccountServicesHelper.getAccountServices(helper, profileId).m_resourceAddress;
        assertNotNull(resources);
        store.turnedOff.add("ListResourcesWithAutoProvision");
        store.turnedOff.add("PolicyServiceV1");

        ProfileHelper.updateEndPointConfiguration(new DSClientExecutionContext(null, app),
                ProfileManager.getProfile(helper, profileId));
        SiteServices services = AccountServicesHelper.getAccountServices(helper, profileId);
        assertEquals(resources, services.m_resourceAddress);
        assertEquals(store.getAddress() + "/Citrix/PolicyService", services.m_policyServiceAddress);
        assertFalse(refresh());
        assertNotNull(row("Store.Mail"));
    }
}
