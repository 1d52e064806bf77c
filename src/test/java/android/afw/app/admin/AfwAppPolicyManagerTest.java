package android.afw.app.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import standin.anyconnect.WorkContainerPolicyService;

/** C3: the work-container policy client and the container's events. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AfwAppPolicyManagerTest {

    @Test
    public void bindsTheSignedContainerAppAndAppliesPasswordPolicyAndLock() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WorkContainerPolicyService container = new WorkContainerPolicyService();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(WorkContainerPolicyService.PACKAGE, "WorkContainerPolicyService"), container);
        AfwAppPolicyManager manager = AfwAppPolicyManager.getInstance(app);

        // a container app signed with another certificate is refused
        installContainerApp(app, Base64.decode("MIIBAAAA", Base64.DEFAULT));
        manager.bindMdmClient();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(manager.isMdmConnected());
        Intent refused = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(AfwAppAdminReceiver.ACTION_MDM_CONNECT_ERROR, refused.getAction());
        assertEquals(-1, refused.getIntExtra("afwapp.intent.extra.CONNECT_ERROR", 0));
        manager.lockNow();
        assertEquals(0, container.mLocks);

        // the container app signed with the certificate the client pins
        String pinned = ReflectionHelpers.getStaticField(AfwAppPolicyManager.class, "sProdSignature");
        installContainerApp(app, Base64.decode(pinned, Base64.DEFAULT));
        manager.bindMdmClient();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(manager.isMdmConnected());
        assertEquals(AfwAppAdminReceiver.ACTION_MDM_CONNECTED, shadowOf(app).getBroadcastIntents().get(1).getAction());
        assertEquals(AfwAppPolicyManager.MDM_LIB_VERSION, container.value("mdmLibVersion"));

        manager.setPasswordQuality(AfwAppPolicyManager.PASSWORD_QUALITY_NUMERIC);
        manager.setPasswordMinimumLength(6);
        manager.lockNow();
        assertEquals(AfwAppPolicyManager.PASSWORD_QUALITY_NUMERIC, manager.getPasswordQuality());
        assertEquals(6, manager.getPasswordMinimumLength());
        assertEquals(1, container.mLocks);

        // an error code from the container comes back as the exception that carries it
        try {
            manager.resetPassword("123");
            fail("a password shorter than the policy was taken");
        } catch (AfwAppPolicyManagerException e) {
            assertEquals(AfwAppPolicyManagerErrorCode.INVALID_ARGUMENT, e.getErrorCode());
        }

        manager.unbindMdmClient();
    }

    @Test
    public void aRefusedContainerAppIsUnboundToo() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(WorkContainerPolicyService.PACKAGE,
                "WorkContainerPolicyService"), new WorkContainerPolicyService());
        installContainerApp(app, Base64.decode("MIIBAAAA", Base64.DEFAULT));
        AfwAppPolicyManager manager = ReflectionHelpers.callConstructor(AfwAppPolicyManager.class,
                ReflectionHelpers.ClassParameter.from(Context.class, app));
        manager.bindMdmClient();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(manager.isMdmConnected());

        manager.unbindMdmClient();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    private static void installContainerApp(Application app, byte[] signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = WorkContainerPolicyService.PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.signatures = new Signature[] {new Signature(signature)};
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void eachContainerEventReachesItsCallbackAndTheChosenAliasIsAnswered() {
        Application app = RuntimeEnvironment.getApplication();
        final List<String> calls = new ArrayList<String>();
        AfwAppAdminReceiver receiver = new RecordingReceiver(calls);
        receiver.onReceive(app, new Intent(AfwAppAdminReceiver.ACTION_MDM_CONNECTED));
        receiver.onReceive(app, new Intent(AfwAppAdminReceiver.ACTION_AFWAPP_LOCKED));
        receiver.onReceive(app, new Intent(AfwAppAdminReceiver.ACTION_AFWAPP_WIPED));

        // the alias request comes ordered: the chosen alias is its answer
        app.registerReceiver(receiver, new IntentFilter(AfwAppAdminReceiver.ACTION_CHOOSE_PRIVATE_KEY_ALIAS));
        final String[] answer = new String[1];
        Intent choose = new Intent(AfwAppAdminReceiver.ACTION_CHOOSE_PRIVATE_KEY_ALIAS)
                .putExtra(AfwAppAdminReceiver.EXTRA_CHOOSE_PRIVATE_KEY_HOST, "mail.example.test")
                .putExtra(AfwAppAdminReceiver.EXTRA_CHOOSE_PRIVATE_KEY_ALIAS, "suggested");
        app.sendOrderedBroadcast(choose, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answer[0] = getResultData();
            }
        }, null, 0, null, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[connected, locked, wiped, alias mail.example.test suggested]", calls.toString());
        assertEquals("work-suggested", answer[0]);
    }

    private static class RecordingReceiver extends AfwAppAdminReceiver {
        private final List<String> mCalls;

        RecordingReceiver(List<String> calls) {
            mCalls = calls;
        }

        @Override public void onMdmConnected(Context context, Intent intent) { mCalls.add("connected"); }
        @Override public void onMdmDisconnected(Context context, Intent intent) { mCalls.add("disconnected"); }
        @Override public void onMdmConnectError(Context context, Intent intent) { mCalls.add("connect error"); }
        @Override public void onProfileProvisioningComplete(Context context, Intent intent) { mCalls.add("provisioned"); }
        @Override public void onProfileProvisioningFailed(Context context, Intent intent) { mCalls.add("provisioning failed"); }
        @Override public void onAfwAppLock(Context context, Intent intent) { mCalls.add("locked"); }
        @Override public void onAfwAppUnlocked(Context context, Intent intent) { mCalls.add("unlocked"); }
        @Override public void onAfwAppWiped(Context context, Intent intent) { mCalls.add("wiped"); }
        @Override public void onWorkAccountReady(Context context, Intent intent) { mCalls.add("account"); }
        @Override public void onExtensionsConfigurationReady(Context context, Intent intent) { mCalls.add("extensions"); }
        @Override public void onAfwAppMdmIncompatible(Context context, Intent intent) { mCalls.add("incompatible"); }
        @Override public void onAfwAppExtensionConfigInsufficient(Context context, Intent intent) { mCalls.add("insufficient"); }

        @Override
        public String onChoosePrivateKeyAlias(Context context, Intent intent, long senderUid, String senderHost,
                                              int senderPort, String senderHttpRealm, String alias) {
            mCalls.add("alias " + senderHost + " " + alias);
            return "work-" + alias;
        }
    }
}
