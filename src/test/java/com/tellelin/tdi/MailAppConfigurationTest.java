package com.tellelin.tdi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.garravel.android.aidl.IMDMClientService;
import com.garravel.android.aidl.RegisterRequest;
import com.melveren.npcommon.services.ServiceDataHandler;
import com.pelvaro.work.EMM.DefaultProvider;
import com.tellelin.certificate.CertificateInventory;
import com.tellelin.certificate.CertificateInventoryEntry;
import com.tellelin.communication.KernelService;
import com.tellelin.communication.RecordingShtp;
import com.tellelin.configuration.MDMUtils;
import com.tellelin.configuration.TouchDownActivate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import standin.anyconnect.MailAgentService;

/** C2: the mail app's configuration steps, from the emailConfig policy's start to the XML_CONFIG answer. */
@RunWith(RobolectricTestRunner.class)
public class MailAppConfigurationTest {

    private static final String MAIL_APP = "com.nitrodesk.droid20.nitroid";
    private static final String POLICIES = " <characteristic type=\"emailPolicies\"><parm name=\"RequireEncryption\" value=\"1\"/></characteristic>";
    private static final String SETTINGS = " <characteristic type=\"emailSettings\"><parm name=\"SyncDays\" value=\"7\"/></characteristic>";

    private Application app;
    private RecordingShtp shtp;
    private MailAgentService agent;

    @After
    public void tearDown() {
        KernelService.messagePool.clear();
    }

    /** The mail app installed with the signature the agent expects of it, its MDM agent service bound by class name. */
    private void installMailApp() {
        app = RuntimeEnvironment.getApplication();
        Robolectric.buildService(KernelService.class).create();
        shtp = new RecordingShtp(app);
        KernelService.shtp = shtp;
        KernelService.messagePool.clear();
        // as the running KernelService, after a REQUEST_ADVANCE (answers carry the reference)
        ServiceDataHandler.isClient = true;
        KernelService.messageXmlAdvenced = true;
        PackageInfo info = new PackageInfo();
        info.packageName = MAIL_APP;
        String signature = ReflectionHelpers.getStaticField(TdiService.class, "SIGNATURE_NITRODESK_TOUCHDOWN_2x");
        info.signatures = new Signature[] {new Signature(signature)};
        shadowOf(app.getPackageManager()).installPackage(info);
        agent = new MailAgentService();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(MAIL_APP, "com.garravel.android.aidl.MDMAgentService"), agent);
    }

    /** The emailConfig policy starts the steps as ManagerXmlConfig does; the mail app then registers with the agent's client service. */
    private void configure() throws Exception {
        new TouchDownActivate("0", "ann@example.test", "ann", "pw", "EXAMPLE", "mail.example.test", app, 5L,
                POLICIES, SETTINGS, "", "", "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, agent.registrations.size());
        registerBack();
    }

    /** The mail app, asked by the agent to register, registers with the agent's client service. */
    private void registerBack() throws Exception {
        RegisterRequest fromMailApp = new RegisterRequest();
        fromMailApp.agentPackageName = MAIL_APP;
        fromMailApp.agentServiceClassName = "com.garravel.android.aidl.MDMAgentService";
        fromMailApp.clientName = "MDMTDClient";
        fromMailApp.isResponse = 1;
        IMDMClientService client = IMDMClientService.Stub.asInterface(
                Robolectric.buildService(TdiService.class).create().get().onBind(new Intent()));
        assertEquals(0, client.doRegister(fromMailApp).getResponseCode());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void credentialsPoliciesAndSettingsReachTheMailAppAndTheServerHearsSuccess() throws Exception {
        installMailApp();
        configure();

        assertEquals(4, agent.commands.size());
        assertTrue(agent.commands.get(0).contains("type='getpolicies'"));
        assertTrue(agent.commands.get(1).contains("ann") && agent.commands.get(1).contains("pw"));
        assertEquals(POLICIES, agent.commands.get(2));
        assertEquals(SETTINGS, agent.commands.get(3));
        assertEquals(1, shtp.sent.size());
        assertEquals(0, shtp.lastXmlConfigStatus(5L));
        assertTrue(KernelService.messagePool.isEmpty());
    }

    /**
     * The mail app holds another account: the whole configuration is sent, and once the mail app
     * says that configuration is done, the policies and settings follow and the server hears success.
     */
    @Test
    public void aMailAppWithAnotherAccountGetsTheWholeConfigurationFirst() throws Exception {
        installMailApp();
        agent.policies = "<Configuration userid='zed' email='zed@example.test' domain='OTHER' server='mail.other.test'/>";
        configure();
        assertEquals(2, agent.commands.size());
        assertTrue(agent.commands.get(1), agent.commands.get(1).contains(MDMUtils.lastCorrelationID)
                && agent.commands.get(1).contains("mail.example.test"));
        assertTrue(shtp.sent.isEmpty());

        IMDMClientService client = IMDMClientService.Stub.asInterface(
                Robolectric.buildService(TdiService.class).create().get().onBind(new Intent()));
        assertEquals(0, client.configComplete(MDMUtils.lastCorrelationID).getResponseCode());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(POLICIES, SETTINGS), agent.commands.subList(2, agent.commands.size()));
        assertEquals(0, shtp.lastXmlConfigStatus(5L));
        assertTrue(KernelService.messagePool.isEmpty());
    }

    @Test
    public void aMailAppThatRefusesTheCommandsIsAnsweredAsFailed() throws Exception {
        installMailApp();
        agent.failWith = 3;
        configure();

        assertEquals(1, shtp.sent.size());
        assertEquals(1, shtp.lastXmlConfigStatus(5L));
        assertTrue(KernelService.messagePool.isEmpty());
    }

    /** A step still queued from an earlier configuration is answered and dropped with the refused one. */
    @Test
    public void aRefusedCommandDropsEveryQueuedStep() throws Exception {
        installMailApp();
        agent.failWith = 3;
        KernelService.messagePool.add(TouchDownActivate.SETTINGS);
        configure();

        assertTrue(KernelService.messagePool.toString(), KernelService.messagePool.isEmpty());
    }

    /** Unenroll's step of the selective wipe, taken alone: the mail app is told to wipe, its certificate forgotten. */
    @Test
    public void corporateWipeTellsTheMailAppToWipeAndForgetsItsCertificate() throws Exception {
        installMailApp();
        CertificateInventory.add(app, new CertificateInventoryEntry(CertificateInventoryEntry.CERT_TOUCHDOWN, "cert-3", "c2ln"));
        long start = System.currentTimeMillis();
        // the app runs the step on its own thread; it waits up to 10 s for the mail app to be done
        Thread wipe = new Thread(() -> ReflectionHelpers.callInstanceMethod(DefaultProvider.getInstance(), "wipeTouchDown",
                ReflectionHelpers.ClassParameter.from(Context.class, app)));
        wipe.start();
        while (agent.registrations.isEmpty() && wipe.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        registerBack();
        while (wipe.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        assertTrue(agent.commands.toString(), agent.commands.get(agent.commands.size() - 1).contains("<Command type='wipe'>"));
        assertTrue(CertificateInventory.readAll(app, CertificateInventoryEntry.CERT_TOUCHDOWN).isEmpty());
        assertTrue(KernelService.messagePool.isEmpty());
        assertTrue("the wipe was not seen done", System.currentTimeMillis() - start < 9000);
        assertTrue(shtp.sent.isEmpty());
    }
}
