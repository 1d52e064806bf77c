/*
 * Binds the VPN client app's service through ServiceConnectionManager under Robolectric and checks
 * when ServiceConnectionCB reaches OnServiceConnected. installVpnApp registers a service component
 * that answers the IVpnService action and routes the bind to a VpnClientAppService. ImportingCB
 * imports a profile on connection and records a timeout. The tests cover an app that becomes
 * ready, one that registers the listener but never reports readiness, and no app installed at all.
 */
package com.cisco.anyconnect.vpn.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.anyconnect.VpnClientAppService;

/** C1 (the VPN client app's side): binding the VPN client app and importing a profile once it is ready. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServiceConnectionManagerTest {

    private static final String PROFILE = "<AnyConnectProfile><ServerList/></AnyConnectProfile>";

    private static class ImportingCB extends ServiceConnectionCB {
        /**
         * A Boolean rather than a boolean, so null shows that OnServiceConnected never ran.
         */
        Boolean imported;
        boolean timedOut;

        ImportingCB(Application app) {
            super(app);
        }

        @Override
        public void OnServiceConnected(IVpnService service) {
            try {
                // A RemoteException counts as a failed import instead of leaving the result null.
                imported = service.ImportProfile("ConfigCitrix", PROFILE);
            } catch (RemoteException e) {
                imported = false;
            }
        }

        @Override
        public void OnBindTimeout() {
            timedOut = true;
        }
    }

    private static void installVpnApp(Application app, VpnClientAppService vpnApp) {
        // the VPN client app installed, its service answering the client's action
        ComponentName component = new ComponentName(VpnClientAppService.PACKAGE, "VpnService");
        // The service must exist and carry an intent filter for the IVpnService action before the
        // manager can resolve and bind it.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForService(component, new IntentFilter(IVpnService.class.getName()));
        shadowOf(app).setComponentNameAndServiceForBindService(component, vpnApp);
    }

    @Test
    public void bindsTheInstalledVpnAppAndImportsOnceItIsReady() {
        Application app = RuntimeEnvironment.getApplication();
        VpnClientAppService vpnApp = new VpnClientAppService();
        installVpnApp(app, vpnApp);

        ImportingCB cb = new ImportingCB(app);
        // Activate returns true once a matching service is found and the bind is started.
        assertTrue(new ServiceConnectionManager(cb).Activate());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Boolean.TRUE, cb.imported);
        assertEquals(PROFILE, vpnApp.profiles.get("ConfigCitrix"));
        // Listener registration comes before the import, so the callback fires only after the app
        // reports that it is ready.
        assertEquals("[RegisterServiceStateListener, ImportProfile]", vpnApp.CALLS.toString());
    }

    @Test
    public void aVpnAppThatNeverGetsReadyTimesOutAfterTwentySeconds() {
        Application app = RuntimeEnvironment.getApplication();
        // Accepts the listener but never calls it, so readiness is never reported.
        installVpnApp(app, new VpnClientAppService() {
            @Override
            public boolean RegisterServiceStateListener(IServiceStateListener listener) {
                return true;
            }
        });

        ImportingCB cb = new ImportingCB(app);
        assertTrue(new ServiceConnectionManager(cb).Activate());
        // After 19 simulated seconds no timeout has fired yet; one more second reaches 20, and
        // OnBindTimeout runs.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(19));
        assertFalse(cb.timedOut);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(cb.timedOut);
        assertNull(cb.imported);
    }

    @Test
    public void withoutTheVpnAppNothingIsBound() {
        ImportingCB cb = new ImportingCB(RuntimeEnvironment.getApplication());
        // With no service answering the action, Activate returns false and no callback runs.
        assertFalse(new ServiceConnectionManager(cb).Activate());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(cb.imported);
    }
}
