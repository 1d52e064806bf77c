package com.pelvaro.work.authcontroller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Message;

import com.pelvaro.auth.AuthManRequestParams;
import com.pelvaro.auth.BeaconInfo;
import com.pelvaro.auth.GatewayInfo;
import com.pelvaro.auth.StoreConfiguration;
import com.pelvaro.mdx.agent.vpn.VpnServiceMessenger;
import com.pelvaro.vpn.config.VPNConfigCommandV16;
import com.pelvaro.vpn.service.CitrixVpnServiceWrapper;
import com.pelvaro.vpn.service.PerAppVpnStartTest;
import com.pelvaro.vpn.service.VpnEngineHost;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Gateway;
import com.pelvaro.work.database.Dao.Site;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.profile.ProfileController;
import com.pelvaro.work.profile.ProfileManager;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import standin.auth.AccessGatewayStandIn;

/**
 * A2: the address typed at setup is probed as a gateway (as the profile set-up does) and becomes
 * the store's gateway; opening an app through it logs on to the gateway (the user answers the
 * credential screen), and the gateway's one-time URL is returned; the session's cookie is the
 * gateway data for the VPN; sign-out logs off the gateway session. A wrong password and a session
 * the gateway ended bring the credential screen back; a logon the gateway's policy refuses ends.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewaySessionTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Set-up's first-time store, as the app has it while the user types the server address: no
     * configured site (another test's site may still stand in the shared database).
     */
    @Before
    public void firstTimeStore() {
        AndroidDatabaseHelper.getHelper(app).getWritableDatabase().delete("Sites", null, null);
        AuthManagerSingleton.setActiveStoreId(AuthManagerSingleton.FTU_STORE_ID);
    }

    @After
    public void directStoreAgain() {
        AuthManagerSingleton.get().logOff();
        AuthManagerSingleton.updateFtuStore(app, null);
    }

    /** The address typed at setup, probed as the profile set-up does, becomes the store's gateway. */
    private DSClientExecutionContext detect(AccessGatewayStandIn gateway) throws Exception {
        DSClientExecutionContext context = new DSClientExecutionContext(null, app);
        AuthManRequestParams params = new AuthManRequestParams();
        params.setStoreId(AuthManagerSingleton.getActiveStoreId());
        params.setCallerContext(new AuthContextParams(context, null));
        GatewayInfo info = AuthManagerSingleton.get().detectGateway(gateway.baseUrl(), params);
        assertEquals(GatewayInfo.GatewayType.NSG, info.getGatewayType());
        assertEquals(GatewayInfo.AuthenticationType.DOMAIN, info.getAuthenticationType());
        AuthManagerSingleton.updateFtuStore(app, info);
        return context;
    }

    /**
     * Opens an app through the gateway as a job; the user types each password in turn at the
     * credential screens it starts (kept in screens). Answers the gateway's one-time URL.
     */
    private URL openApp(DSClientExecutionContext context, List<Intent> screens, String... passwords) throws Exception {
        FutureTask<URL> trampoline = new FutureTask<>(() -> AuthManagerUtility.generateTrampolineUrl(
                AuthManagerSingleton.getActiveStoreId(), "http://apps.example.test/mail/", false, context, true));
        Thread job = new Thread(trampoline);
        job.start();
        for (String password : passwords) {
            screens.add(CredentialScreenUser.logOn(app, job, "bob", password));
        }
        return trampoline.get(60, TimeUnit.SECONDS);
    }

    @Test
    public void detectLogOnTicketAndLogOff() throws Exception {
        AuthManagerSingleton.setActiveStoreId(AuthManagerSingleton.FTU_STORE_ID); // set-up's store, as FTUActivity sets it
        try (AccessGatewayStandIn gateway = new AccessGatewayStandIn(0, "bob", "Pa55word")) {
            URL oneTime = openApp(detect(gateway), new ArrayList<>(), "Pa55word");

            assertEquals(1, gateway.sessions.size());
            String session = gateway.sessions.keySet().iterator().next();
            HttpURLConnection first = open(oneTime);
            assertEquals(302, first.getResponseCode());
            assertEquals("http://apps.example.test/mail/", first.getHeaderField("Location"));
            assertEquals(404, open(oneTime).getResponseCode());

            AuthManagerUtility.GatewayAuthData data = AuthManagerUtility.getAgAuthDataForStore2(
                    AuthManagerSingleton.getActiveStoreId(), true, false);
            assertTrue(data.getSessionCookie().contains("NSC_AAAC=" + session));
            assertFalse(AuthManagerUtility.canConnectToVpn(data));

            AuthManagerSingleton.get().logOff();
            assertTrue(gateway.sessions.isEmpty());
        }
    }

    /**
     * A gateway that sends the client to full VPN (client type andr): the logon fetches the
     * gateway's VPN configuration, which with the session cookie is the gateway data the VPN
     * takes; logoff deletes the configuration.
     */
    @Test
    public void fullVpnLogonKeepsTheGatewaysVpnConfigurationUntilLogoff() throws Exception {
        try (AccessGatewayStandIn gateway = new AccessGatewayStandIn(0, "bob", "Pa55word")) {
            gateway.clientType = "andr";
            gateway.vpnConfig = VPNConfigCommandV16.getNgsDefaultConfig("127.0.0.1").getConfigByteArray();
            openApp(detect(gateway), new ArrayList<>(), "Pa55word");

            AuthManagerUtility.GatewayAuthData data = AuthManagerUtility.getAgAuthDataForStore2(
                    AuthManagerSingleton.getActiveStoreId(), true, false);
            assertTrue(AuthManagerUtility.canConnectToVpn(data));
            assertTrue(data.getSessionCookie().contains("NSC_AAAC=" + gateway.sessions.keySet().iterator().next()));
            File config = new File(data.getVpnConfigFileLocation());
            assertArrayEquals(gateway.vpnConfig, Files.readAllBytes(config.toPath()));

            AuthManagerSingleton.get().logOff();
            assertFalse(config.exists());
        }
    }

    /**
     * A3: a store that roams, with an internal and an external beacon: while the internal beacon
     * answers the device is inside and an app is reached directly (no ticket, no logon); once it
     * no longer answers (the location is found again after sign-out) the app is reached through
     * the gateway.
     */
    @Test
    public void beaconsDecideWhetherAnAppIsReachedDirectlyOrThroughTheGateway() throws Exception {
        VpnEngineHost.connectWifi(app);
        HttpServer internal = beacon();
        HttpServer external = beacon();
        try (AccessGatewayStandIn gateway = new AccessGatewayStandIn(0, "bob", "Pa55word")) {
            DSClientExecutionContext context = detect(gateway);
            GatewayInfo info = AuthManagerSingleton.ftu_store.getPreferredGateway();
            AuthManagerSingleton.ftu_store = new StoreConfiguration(AuthManagerSingleton.FTU_STORE_ID, "roaming",
                    new GatewayInfo[] {info}, info, StoreConfiguration.RouteOption.Roaming, new BeaconInfo[] {
                            new BeaconInfo(BeaconInfo.BeaconType.Internal, new URL("http://127.0.0.1:" + internal.getAddress().getPort() + "/")),
                            new BeaconInfo(BeaconInfo.BeaconType.External, new URL("http://127.0.0.1:" + external.getAddress().getPort() + "/"))},
                    null, null);

            assertEquals(new URL("http://apps.example.test/mail/"), openApp(context, new ArrayList<>()));
            assertTrue(gateway.sessions.isEmpty());

            internal.stop(0);
            AuthManagerSingleton.get().logOff();
            URL oneTime = openApp(context, new ArrayList<>(), "Pa55word");
            assertTrue(oneTime.toString(), oneTime.toString().startsWith(gateway.baseUrl() + "/AGServices/ticket/"));
            assertEquals(1, gateway.sessions.size());
        } finally {
            internal.stop(0);
            external.stop(0);
        }
    }

    /** A beacon: a server on 127.0.0.1 that answers every request. */
    private static HttpServer beacon() throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", ex -> {
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        s.start();
        return s;
    }

    /**
     * N1: the app starts the per-app VPN of an account whose gateway it has logged on to as it
     * does (VpnServiceMessenger.connect with the profile's row): the service gets the gateway's
     * address, session cookie and the VPN configuration of the logon, builds the tunnel for the
     * allowed apps and answers 5001, and the app holds the VPN as connected for that profile.
     */
    @Test
    @Config(shadows = {PerAppVpnStartTest.ShadowTunBuilder.class, PerAppVpnStartTest.ShadowTunFd.class,
            PerAppVpnStartTest.ShadowVpnProtect.class})
    public void theAppStartsTheVpnWithTheGatewayDataOfItsLogon() throws Exception {
        AndroidDatabaseHelper helper = AndroidDatabaseHelper.getHelper(app);
        CitrixVpnServiceWrapper vpn = null;
        int row = -1;
        try (AccessGatewayStandIn gateway = new AccessGatewayStandIn(0, "bob", "Pa55word")) {
            gateway.clientType = "andr";
            gateway.vpnConfig = VPNConfigCommandV16.getNgsDefaultConfig("127.0.0.1").getConfigByteArray();
            // the account, its store reached through the gateway
            Site site = new Site(helper);
            site.m_siteName = "Corp";
            site.m_hostName = gateway.baseUrl();
            site.m_siteType = 2;
            row = (int) site.create();
            Gateway agRow = new Gateway(helper);
            agRow.m_profileId = row;
            agRow.m_gatewayAddress = gateway.baseUrl();
            agRow.m_gatewayAuth = 1;
            agRow.m_gatewayType = GatewayInfo.GatewayType.NSG.getValue();
            agRow.create();
            site.m_defaultGateway = agRow;
            site.update();
            AuthManagerSingleton.setActiveStoreId(Integer.toString(row));
            openApp(detect(gateway), new ArrayList<>(), "Pa55word");
            VpnEngineHost.connectWifi(app);

            // a managed app let into the tunnel (the app's own package always is)
            PackageInfo mail = new PackageInfo();
            mail.packageName = "org.example.vpnmail";
            mail.applicationInfo = new ApplicationInfo();
            mail.applicationInfo.packageName = mail.packageName;
            shadowOf(app.getPackageManager()).installPackage(mail);
            ArrayList<String> allowed = new ArrayList<>();
            allowed.add(mail.packageName);
            assertTrue(VpnServiceMessenger.instance().connect(app, row, allowed, null));
            vpn = Robolectric.buildService(CitrixVpnServiceWrapper.class, shadowOf(app).getNextStartedService())
                    .create().startCommand(0, 1).get();
            for (int i = 0; i < 100 && VpnServiceMessenger.instance().getVpnState() != VpnServiceMessenger.ConnectionState.CONNECTED; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }

            assertEquals(VpnServiceMessenger.ConnectionState.CONNECTED, VpnServiceMessenger.instance().getVpnState());
            assertEquals(row, VpnServiceMessenger.instance().profileConnected());
            assertEquals(gateway.baseUrl(), VpnServiceMessenger.instance().getAGAddress());
            assertEquals(Arrays.asList("org.example.vpnmail", app.getPackageName()), VpnEngineHost.tunnelApps());
        } finally {
            // the app's side forgets the service; the engine is stopped short of its process exit
            VpnServiceMessenger.instance().handleMessage(0, Message.obtain(null, 5002));
            VpnEngineHost.stopEngine(vpn);
            Site site = new Site(helper);
            site.m_siteId = row;
            site.delete();
            helper.getWritableDatabase().delete(Gateway.TABLE_NAME, null, null);
            AuthManagerSingleton.setActiveStoreId(AuthManagerSingleton.FTU_STORE_ID);
            // the profile manager and the controller keep the account's profile by row for the process
            ((Map<?, ?>) ReflectionHelpers.getField(ProfileManager.getInstance(), "mProfilesList")).remove(row);
            ProfileController.removeController(row);
        }
    }

    /** A wrong password is refused by the gateway: the screen asks again, saying why, and the right one logs on. */
    @Test
    public void wrongPasswordIsAskedAgainWithTheError() throws Exception {
        try (AccessGatewayStandIn gateway = new AccessGatewayStandIn(0, "bob", "Pa55word")) {
            List<Intent> screens = new ArrayList<>();
            openApp(detect(gateway), screens, "wrong", "Pa55word");

            assertNull(screens.get(0).getStringExtra("AuthControllerErrorString"));
            assertNotNull(screens.get(1).getStringExtra("AuthControllerErrorString"));
            assertEquals(1, gateway.sessions.size());
        }
    }

    /** A session the gateway no longer knows (expired) is given up: the user logs on again and the ticket comes. */
    @Test
    public void expiredSessionLogsOnAgain() throws Exception {
        try (AccessGatewayStandIn gateway = new AccessGatewayStandIn(0, "bob", "Pa55word")) {
            DSClientExecutionContext context = detect(gateway);
            openApp(context, new ArrayList<>(), "Pa55word");
            String expired = gateway.sessions.keySet().iterator().next();
            gateway.sessions.clear();

            URL oneTime = openApp(context, new ArrayList<>(), "Pa55word");

            assertEquals(1, gateway.sessions.size());
            assertFalse(gateway.sessions.containsKey(expired));
            assertEquals(302, open(oneTime).getResponseCode());
        }
    }

    /** A logon the gateway's policy refuses (not a wrong password) ends with the gateway's error, without asking again. */
    @Test
    public void aLogonTheGatewayRefusesEndsWithoutAskingAgain() throws Exception {
        try (AccessGatewayStandIn gateway = new AccessGatewayStandIn(0, "bob", "Pa55word")) {
            gateway.refusals.put("bob", "4002");
            DSClientExecutionContext context = detect(gateway);
            List<Intent> screens = new ArrayList<>();

            ExecutionException failed = assertThrows(ExecutionException.class, () -> openApp(context, screens, "Pa55word"));

            assertTrue(String.valueOf(failed.getCause()), failed.getCause() instanceof DeliveryServicesException);
            assertEquals(1, screens.size());
            assertTrue(gateway.sessions.isEmpty());
        }
    }

    private static HttpURLConnection open(URL url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setInstanceFollowRedirects(false);
        return connection;
    }
}
