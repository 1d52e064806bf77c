package com.cisco.anyconnect.vpn.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.RemoteException;

import com.cisco.android.nchs.NetworkComponentHostService;
import com.cisco.android.nchs.aidl.INetworkComponentHostService;
import com.cisco.anyconnect.vpn.android.service.helpers.NativeComponentInstaller;
import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.io.File;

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
        Boolean imported;
        boolean timedOut;

        ImportingCB(Application app) {
            super(app);
        }

        @Override
        public void OnServiceConnected(IVpnService service) {
            try {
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
        assertTrue(new ServiceConnectionManager(cb).Activate());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Boolean.TRUE, cb.imported);
        assertEquals(PROFILE, vpnApp.profiles.get("ConfigCitrix"));
        assertEquals("[RegisterServiceStateListener, ImportProfile]", vpnApp.CALLS.toString());
    }

    @Test
    public void aVpnAppThatNeverGetsReadyTimesOutAfterTwentySeconds() {
        Application app = RuntimeEnvironment.getApplication();
        installVpnApp(app, new VpnClientAppService() {
            @Override
            public boolean RegisterServiceStateListener(IServiceStateListener listener) {
                return true;
            }
        });

        ImportingCB cb = new ImportingCB(app);
        assertTrue(new ServiceConnectionManager(cb).Activate());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(19));
        assertFalse(cb.timedOut);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(cb.timedOut);
        assertNull(cb.imported);
    }

    @Test
    public void withoutTheVpnAppNothingIsBound() {
        ImportingCB cb = new ImportingCB(RuntimeEnvironment.getApplication());
        assertFalse(new ServiceConnectionManager(cb).Activate());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(cb.imported);
    }

    @Test
    public void aNewReleaseOfTheAppNeedsItsNativeComponentInstalledAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        INetworkComponentHostService nchs = INetworkComponentHostService.Stub.asInterface(
                new NetworkComponentHostService().onBind(new Intent()));
        // the VPN service sets its logger at its start
        AppLog.setLogger((severity, message, tr) -> { });
        File archive = File.createTempFile("component", ".zip");
        archive.deleteOnExit();
        release(app, 41);
        // what the installer records when it has installed the component of this release
        nchs.InstallNetworkComponent(app.getPackageName(), archive.getPath(), archive.getPath(), 0);
        nchs.SetNetworkComponentProperty(app.getPackageName(), "vpnagentver", NativeComponentInstaller.getAvailableBuildVersion(app));
        try {
            assertFalse(NativeComponentInstaller.UpdateNeeded(nchs, app.getPackageName(), NativeComponentInstaller.getAvailableBuildVersion(app)));

            release(app, 42);
            assertTrue(NativeComponentInstaller.UpdateNeeded(nchs, app.getPackageName(), NativeComponentInstaller.getAvailableBuildVersion(app)));
        } finally {
            nchs.UninstallNetworkComponent(app.getPackageName());
            AppLog.setLogger(null);
        }
    }

    private static void release(Application app, int versionCode) throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        info.versionCode = versionCode;
        shadowOf(app.getPackageManager()).installPackage(info);
    }
}
