package com.pelvaro.work.EMM.AndroidWork;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.afw.app.admin.AfwAppAdminReceiver;
import android.afw.app.admin.AfwAppPolicyManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melveren.npcommon.services.SecurityCommand;
import com.melveren.npcommon.services.SecurityServiceHandler;
import com.melveren.npcommon.services.ServiceDataHandler;
import com.melveren.npcommon.services.XmlConfigServiceHandler;
import com.pelvaro.work.log.Logger;
import com.tellelin.communication.KernelService;
import com.tellelin.communication.RecordingShtp;
import com.tellelin.R;
import com.tellelin.configuration.AdminUtil;
import com.tellelin.start.DeviceVaults;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import standin.anyconnect.WorkContainerPolicyService;

/** C3: the work-container provider, started by its provisioning screen, and the container's events. */
@RunWith(RobolectricTestRunner.class)
public class AfwAppProvisioningTest {
    private Application app;
    private WorkContainerPolicyService container;
    private RecordingShtp shtp;
    private ActivityController<AfwAppProvisioningActivity> screen;
    private int commandsInProgress;

    @Before
    public void containerAppInstalled() {
        app = RuntimeEnvironment.getApplication();
        // the policy client of an earlier test's application
        ReflectionHelpers.setStaticField(AfwAppPolicyManager.class, "sInstance", null);
        PackageInfo info = new PackageInfo();
        info.packageName = WorkContainerPolicyService.PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        String pinned = ReflectionHelpers.getStaticField(AfwAppPolicyManager.class, "sProdSignature");
        info.signatures = new Signature[] {new Signature(Base64.decode(pinned, Base64.DEFAULT))};
        shadowOf(app.getPackageManager()).installPackage(info);
        container = new WorkContainerPolicyService();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(WorkContainerPolicyService.PACKAGE, "WorkContainerPolicyService"), container);
        // the agent's channel, writing as the client as KernelService sets it when it starts
        shtp = new RecordingShtp(app);
        KernelService.shtp = shtp;
        ServiceDataHandler.isClient = true;
        commandsInProgress = KernelService.cptXmlAndActionTDStillCurrent;
    }

    @After
    public void providerCleanedUp() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        AfwAppProvider provider = ReflectionHelpers.getStaticField(AfwAppProvider.class, "singletonInstance");
        if (provider != null) {
            BroadcastReceiver certReceiver = ReflectionHelpers.getField(provider, "mMessageReceiver");
            LocalBroadcastManager.getInstance(app).unregisterReceiver(certReceiver);
        }
        if (AfwAppProvider.mAfwAppPolicyManager != null) {
            AfwAppProvider.mAfwAppPolicyManager.unbindMdmClient();
            AfwAppProvider.mAfwAppPolicyManager = null;
        }
        ReflectionHelpers.setStaticField(AfwAppProvider.class, "singletonInstance", null);
        ReflectionHelpers.setStaticField(AfwAppProvider.class, "WHITELIST_APPS_MAP", null);
        ReflectionHelpers.setStaticField(AfwAppPolicyManager.class, "sInstance", null);
        AfwAppProvisioningActivity.activity = null;
        KernelService.shtp = null;
        ServiceDataHandler.isClient = false;
        KernelService.cptXmlAndActionTDStillCurrent = commandsInProgress;
    }

    /** The provider's provision starts the screen, which binds the container; what the server sends then reaches it. */
    private AfwAppProvider provisioned() {
        Activity enrolling = Robolectric.buildActivity(Activity.class).setup().get();
        HashMap<String, String> enrollment = new HashMap<String, String>();
        enrollment.put("user", "ann@example.test");
        enrollment.put("password", "secret");
        enrollment.put("token", "tok-1");
        enrollment.put("pin", "2468");
        AfwAppProvider provider = AfwAppProvider.getInstance();
        provider.provision(enrolling, enrollment, new Bundle());
        Intent started = shadowOf(enrolling).getNextStartedActivity();
        assertEquals(AfwAppProvisioningActivity.class.getName(), started.getComponent().getClassName());
        screen = Robolectric.buildActivity(AfwAppProvisioningActivity.class, started).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return provider;
    }

    @Test
    public void screenBindsTheContainerProvisionsAndAppliesLockAndPasswordPolicy() throws Exception {
        AfwAppProvider provider = provisioned();

        // connected: the provider asks the container for a work profile for this app
        assertTrue(AfwAppProvider.mAfwAppPolicyManager.isMdmConnected());
        assertTrue(container.CALLS.contains("startProvisioning"));
        assertEquals(4, container.value("passwordMinimumLength"));

        // the work account is added: provisioning is finished with no apps
        app.sendBroadcast(new Intent(AfwAppAdminReceiver.ACTION_WORK_ACCOUNT_ADDED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(container.CALLS.contains("finishProvisioning"));

        // the container tells the profile is ready: the agent marks it and asks for its device certificate
        app.sendBroadcast(new Intent(AfwAppAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AdminUtil.isAfwAppProvisioned(app));
        Intent certRequest = null;
        for (long end = SystemClock.uptimeMillis() + 10000; certRequest == null && SystemClock.uptimeMillis() < end; ) {
            Intent service = shadowOf(app).getNextStartedService();
            if (service == null) {
                Thread.sleep(50);
            } else if ("deviceCertInstall".equals(service.getStringExtra("tag"))) {
                certRequest = service;
            }
        }
        assertNotNull(certRequest);
        assertEquals("tok-1", certRequest.getStringExtra("token"));
        assertEquals("2468", certRequest.getStringExtra("pin"));

        // the server's lock with a new password: set, locked, answered with success
        assertTrue(provider.lock(app, "135790", AfwAppPolicyManager.PASSWORD_QUALITY_NUMERIC));
        assertEquals(1, container.mLocks);
        assertEquals(AfwAppPolicyManager.PASSWORD_QUALITY_NUMERIC, container.value("passwordQuality"));
        SecurityCommand ack = lockAck();
        assertEquals(3, ack.getCommandCode());
        assertEquals(0, ack.getReturnCode());

        // the server's password policy, asking for a new password when the current one falls short
        int status = provider.setPassword(app,
                Arrays.asList("maximumFailedPasswordsForWipe", "maximumTimeToLock", "passwordMinimumLength",
                        "passwordQuality", "expirationTimeout", "historyLenght"),
                Arrays.asList("5", "60000", "8", String.valueOf(AfwAppPolicyManager.PASSWORD_QUALITY_ALPHABETIC), "30", "3"),
                Logger.getLogger("ManagerXmlConfig"));
        assertEquals(0, status);
        assertEquals(5, container.value("maximumFailedPasswordsForWipe"));
        assertEquals(60000L, container.value("maximumTimeToLock"));
        assertEquals(8, container.value("passwordMinimumLength"));
        assertEquals(AfwAppPolicyManager.PASSWORD_QUALITY_ALPHABETIC, container.value("passwordQuality"));
        assertEquals(30L * 86400 * 1000, container.value("passwordExpirationTimeout"));
        assertEquals(3, container.value("passwordHistoryLength"));
        assertTrue(container.CALLS.contains("promptForNewPassword"));
    }

    @Test
    public void refusedPasswordFailsTheLockAndAFailedProfileClosesTheScreen() throws Exception {
        AfwAppProvider provider = provisioned();

        // not yet provisioned: the policy is not applied
        provider.setPassword(app, Arrays.asList("passwordMinimumLength"), Arrays.asList("8"), Logger.getLogger("ManagerXmlConfig"));
        assertEquals(4, container.value("passwordMinimumLength"));

        // a password shorter than the container's policy: no lock, the server is answered with failure
        assertFalse(provider.lock(app, "12", null));
        assertEquals(0, container.mLocks);
        assertEquals(0xFFFFFFFFL, lockAck().getReturnCode());

        Intent failed = new Intent(AfwAppAdminReceiver.ACTION_PROFILE_PROVISIONING_FAILED)
                .putExtra("afwapp.intent.extra.PROVISIONING_ERROR", 3);
        app.sendBroadcast(failed);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void withoutTheContainerAppTheScreenSendsTheUserToInstallIt() {
        shadowOf(app.getPackageManager()).deletePackage(WorkContainerPolicyService.PACKAGE);
        provisioned();
        assertNull("nothing is bound", AfwAppProvider.mAfwAppPolicyManager);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.installAfwAppFromPlay),
                ((TextView) dialog.findViewById(R.id.msg)).getText().toString());

        // no store app: the app's page on the web
        dialog.findViewById(R.id.positive_btn).performClick();
        Intent web = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + WorkContainerPolicyService.PACKAGE, web.getDataString());

        // back on the screen with the store app: its page in the store, in a task of its own
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.name = "StoreDetails";
        store.activityInfo.applicationInfo = new ApplicationInfo();
        store.activityInfo.applicationInfo.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + WorkContainerPolicyService.PACKAGE)), store);
        screen.pause().resume();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_btn).performClick();
        Intent inStore = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(new ComponentName("com.android.vending", "StoreDetails"), inStore.getComponent());
        assertTrue((inStore.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void serverAppRestrictionsWaitForTheAppAndKeepTheirTypes() throws Exception {
        AfwAppProvider provider = provisioned();
        DeviceVaults.setUp(app);
        String mail = "com.example.workmail";

        // the app is not installed yet: stored and answered, not applied
        provider.saveAppRestrictions(app,
                new ArrayList<String>(Arrays.asList("package", "Sync", "Days", "Host", "Folders", "Note")),
                new ArrayList<String>(Arrays.asList("p+" + mail, "b+TRUE", "i+14", "s+mail.example.test",
                        "m+Inbox#$!.!$#Sent", "x+unknown")), 9L);
        assertEquals(0, xmlConfigAnswer());
        assertEquals(null, container.value("restrictions:" + mail));

        // installed: the stored restrictions reach the container, each as its type
        installed(mail);
        provider.checkAndSetAppRestrictions(app, mail);
        Bundle applied = (Bundle) container.value("restrictions:" + mail);
        assertTrue(applied.getBoolean("Sync"));
        assertEquals(14, applied.getInt("Days"));
        assertEquals("mail.example.test", applied.getString("Host"));
        assertArrayEquals(new String[] {"Inbox", "Sent"}, applied.getStringArray("Folders"));
        assertFalse(applied.containsKey("Note"));

        // one value that is no number: nothing at all is applied
        String notes = "com.example.notes";
        installed(notes);
        provider.saveAppRestrictions(app, new ArrayList<String>(Arrays.asList("package", "Sync", "Days")),
                new ArrayList<String>(Arrays.asList("p+" + notes, "b+true", "i+two weeks")), 10L);
        assertEquals(0, xmlConfigAnswer());
        assertEquals(null, container.value("restrictions:" + notes));
    }

    private void installed(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private long xmlConfigAnswer() throws Exception {
        return ((XmlConfigServiceHandler) shtp.sentToServer(shtp.sent.size() - 1).getDataHandler()).getCmdList().get(0).getStatus();
    }

    private SecurityCommand lockAck() throws Exception {
        return ((SecurityServiceHandler) shtp.sentToServer(shtp.sent.size() - 1).getDataHandler()).getCmdList().get(0);
    }
}
