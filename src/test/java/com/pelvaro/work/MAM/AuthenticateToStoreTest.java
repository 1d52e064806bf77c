package com.pelvaro.work.MAM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;
import com.pelvaro.mdx.agent.authstate.AuthState;
import com.pelvaro.mdx.agent.subsystem.MAMDBHelper;
import com.pelvaro.mdx.agent.subsystem.database.MASSAndroidDatabaseHelper;
import com.pelvaro.mdx.agent.subsystem.database.dao.MobileAppManagement;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Site;
import com.pelvaro.work.database.Dao.SiteServices;
import com.pelvaro.work.database.helpers.AccountServicesHelper;
import com.pelvaro.work.database.helpers.SiteHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.endpointservice.EndpointServiceClient;
import com.pelvaro.work.deliveryservices.endpointservice.parser.EndpointParser;
import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.work.security.SecretVaultUtil;
import com.tellelin.start.DeviceVaults;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.services.StoreServerStandIn;

/**
 * X1: a managed app asks the agent, through AuthenticateToStore (started for a result, as the app's
 * SDK starts it), to sign in to the store and refresh its policies. The agent's state machine checks
 * the network, runs network discovery and fetches the app's policies from the store's policy service
 * (the store stand-in), keeps them in its secret vault and answers the app with them.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthenticateToStoreTest {

    private static final String PKG = "org.example.mail";

    private final Application app = RuntimeEnvironment.getApplication();
    private AuthenticateToStoreThread thread;

    @After
    public void tearDown() {
        SQLiteDatabase db = MASSAndroidDatabaseHelper.getHelper(app).getWritableDatabase();
        db.delete("MobileAppManagement", "appPackageName = ?", new String[] { PKG });
        db.delete("MobileInstalledAppSignatures", "appPackageName = ?", new String[] { PKG });
        SecretVaultUtil.wipeSecretVaults(app);
    }

    @Test
    public void aPolicyRefreshGoesThroughTheStateMachineAndAnswersTheApp() throws Exception {
        List<String> states = new ArrayList<>();
        try (StoreServerStandIn store = new StoreServerStandIn(0)) {
            store.addApp("Store.Mail", "Mail", PKG);
            Bundle answer = refreshPolicies(store, states);

            assertEquals(Arrays.asList("AuthStateInitialization", "AuthStateDiscovery", "AuthStateAppPolicies"), states);
            assertTrue(store.requests.toString(), store.requests.contains("GET /Citrix/PolicyService/Store.Mail"));
            assertEquals(MAMAppInfo.AuthResult.SUCCESSFUL, answer.getSerializable("AuthResult"));
            assertEquals(MAMAppInfo.AppState.Enable, answer.getSerializable("AppState"));
            assertEquals("Store.Mail", answer.getString("appResourceId"));
            assertEquals("Inside", String.valueOf(answer.get("NetworkLocation")));
            String policies = store.apps.get("Store.Mail").policiesXml;
            assertEquals(policies, answer.getString("Policies"));
            assertEquals(policies, MobileAppManagement.getAppPolicies(app, PKG));
            assertEquals("the app's logon attempts bound the sign-in form", 3, thread.getParams().attemptsAllowed);
        }
    }

    /** An app the store has disabled is told so; the agent's answer is still a successful sign-in. */
    @Test
    public void anAppTheStoreDisabledIsAnsweredDisabled() throws Exception {
        try (StoreServerStandIn store = new StoreServerStandIn(0)) {
            store.addApp("Store.Mail", "Mail", PKG).appState = "Disabled";
            Bundle answer = refreshPolicies(store, new ArrayList<>());

            assertEquals(MAMAppInfo.AuthResult.SUCCESSFUL, answer.getSerializable("AuthResult"));
            assertEquals(MAMAppInfo.AppState.Disabled, answer.getSerializable("AppState"));
        }
    }

    @Test
    public void withoutANetworkTheAgentAnswersNetworkUnavailable() throws Exception {
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        List<String> states = new ArrayList<>();
        try (StoreServerStandIn store = new StoreServerStandIn(0)) {
            store.addApp("Store.Mail", "Mail", PKG);
            Bundle answer = refreshPolicies(store, states);

            assertEquals(Arrays.asList("AuthStateInitialization"), states);
            assertEquals(MAMAppInfo.AuthResult.NETWORK_UNAVAILABLE, answer.getSerializable("AuthResult"));
            assertFalse(store.requests.toString(), store.requests.contains("GET /Citrix/PolicyService/Store.Mail"));
        }
    }

    /** An app that asks for its ShareFile connector gets the state machine to fetch it from the store. */
    @Test
    public void aShareFileConnectorRequestFetchesTheConnectorFromTheStore() throws Exception {
        List<String> states = new ArrayList<>();
        try (StoreServerStandIn store = new StoreServerStandIn(0)) {
            store.addApp("Store.Mail", "Mail", PKG).shareFileConnector = "https://files.example/connector";
            DeviceVaults.setUp(app);
            AndroidDatabaseHelper helper = AndroidDatabaseHelper.getHelper(app);
            int profileId = addStoreAccount(helper, store);
            ContentValues device = new ContentValues();
            device.put("profileId", profileId);
            long deviceRow = helper.getDatabase().insert("DeviceManagementTable", null, device);
            try {
                installManagedApp(profileId, "Store.Mail");
                ask(new Intent().putExtra("GetShareFileConnector", true), PKG, states);
            } finally {
                helper.getDatabase().delete("DeviceManagementTable", "_id = ?", new String[] { String.valueOf(deviceRow) });
                SiteHelper.deleteProfile(helper, profileId);
            }

            assertTrue(states.toString(), states.contains("AuthStateShareFileConnector"));
            assertTrue(store.requests.toString(), store.requests.contains("GET /Citrix/ShareFileConnector"));
        }
    }

    /** An app the store did not install, or a start not made for a result, is answered at once. */
    @Test
    public void requestsWithoutAManagedAppAreAnsweredAtOnce() throws Exception {
        List<String> states = new ArrayList<>();
        Bundle unknown = ask(new Intent().putExtra("GetPolicies", true), PKG, states);
        assertEquals(MAMAppInfo.AuthResult.PROFILE_INVALID, unknown.getSerializable("AuthResult"));

        Bundle noCaller = ask(new Intent().putExtra("GetPolicies", true), null, states);
        assertEquals(MAMAppInfo.AuthResult.CANCELLED, noCaller.getSerializable("AuthResult"));
        assertTrue(states.isEmpty());
    }

    /** The store's account is added, the app installed from it, and the app asks for a policy refresh. */
    private Bundle refreshPolicies(StoreServerStandIn store, List<String> states) throws Exception {
        // the agent's launch makes its secret vaults, which keep each app's policies
        DeviceVaults.setUp(app);
        AndroidDatabaseHelper helper = AndroidDatabaseHelper.getHelper(app);
        int profileId = addStoreAccount(helper, store);
        try {
            installManagedApp(profileId, "Store.Mail");
            return ask(new Intent().putExtra("GetPolicies", true).putExtra("LogonReason", "policy refresh").putExtra("LogonAttempts", 3), PKG, states);
        } finally {
            SiteHelper.deleteProfile(helper, profileId);
        }
    }

    /**
     * Starts the screen for the calling app and lets the main thread serve the auth thread's UI steps
     * until the screen finishes with its answer; the state the auth thread waits in at each step is
     * added to states.
     */
    private Bundle ask(Intent request, String caller, List<String> states) throws Exception {
        request.setClassName(app, AuthenticateToStore.class.getName());
        ActivityController<AuthenticateToStore> controller = Robolectric.buildActivity(AuthenticateToStore.class, request);
        shadowOf(controller.get()).setCallingPackage(caller);
        controller.create().start().resume();
        Field threadField = AuthenticateToStore.class.getDeclaredField("mThread");
        threadField.setAccessible(true);
        thread = (AuthenticateToStoreThread) threadField.get(controller.get());
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 1000 && !controller.get().isFinishing(); i++) {
            if (main.isIdle()) {
                Thread.sleep(50);
                continue;
            }
            // one message at a time: the auth thread waits in the state that sent it
            AuthState state = thread.wASCurrentState;
            if (state != null && (states.isEmpty() || !states.get(states.size() - 1).equals(state.toString()))) {
                states.add(state.toString());
            }
            main.runOneTask();
        }
        assertTrue(controller.get().isFinishing());
        return shadowOf(controller.get()).getResultIntent().getExtras();
    }

    /** The store account as adding it leaves it: the site and the store's service endpoints. */
    public static int addStoreAccount(AndroidDatabaseHelper helper, StoreServerStandIn store) throws Exception {
        Site site = new Site(helper);
        site.m_siteName = "Store";
        site.m_hostName = store.getAddress() + "/Citrix/Store/discovery";
        site.m_siteType = 2;
        int profileId = (int) site.create();
        SiteServices services = AccountServicesHelper.getAccountServices(helper, profileId);
        services.create();
        AccountServicesHelper.updateAccountServicesEndpointInformation(services, new EndpointServiceClient(
                store.getAddress() + "/Citrix/Store/endpoints/v1", null, new EndpointParser(), new HttpRequestParameters())
                .getEndpointServiceInformation(new DSClientExecutionContext(null, RuntimeEnvironment.getApplication())));
        return profileId;
    }

    /** A store install leaves the app's signature and its row (profile, store resource) behind. */
    private void installManagedApp(int profileId, String resourceId) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PKG;
        info.signatures = new Signature[] { new Signature(MDXProviderTest.signingCertificate(PKG)) };
        shadowOf(app.getPackageManager()).installPackage(info);

        SQLiteDatabase db = MASSAndroidDatabaseHelper.getHelper(app).getWritableDatabase();
        ContentValues signature = new ContentValues();
        signature.put("appPackageName", PKG);
        signature.put("SignatureHash", MAMDBHelper.getCertsFromPM(app.getPackageManager(), PKG)[0]);
        signature.put("State", 0);
        db.insert("MobileInstalledAppSignatures", null, signature);
        ContentValues row = new ContentValues();
        row.put("appPackageName", PKG);
        row.put("profileID", profileId);
        row.put("dsResourceId", resourceId);
        db.insertWithOnConflict("MobileAppManagement", null, row, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
