/*
 * Tests TdiService's binder registration in two cases. A package installed with the signature
 * constant TdiService holds for it is accepted with response code 0, and once the main looper
 * runs, the agent service bound for it has recorded a command containing getpolicies. The same
 * call for a package installed with another signature gets response code 1. Each test creates
 * TdiService afresh through Robolectric and calls doRegister directly on the stub that onBind
 * returns.
 */
package com.tellelin.tdi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.garravel.android.aidl.IMDMClientService;
import com.garravel.android.aidl.RegisterRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.anyconnect.MailAgentService;

/** M6: the mail app registers with the agent's mail-configuration service, which answers only the signed app. */
@RunWith(RobolectricTestRunner.class)
public class MailAppServiceTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Registers a package with Robolectric's package manager carrying exactly one signature, built
     * from the given string.
     */
    private void install(String packageName, String signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = new Signature[] {new Signature(signature)};
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /**
     * Builds a request naming the agent service class that the first test also wires to the bind
     * intent.
     */
    private static RegisterRequest registration(String packageName) {
        RegisterRequest request = new RegisterRequest();
        request.agentPackageName = packageName;
        request.agentServiceClassName = "com.garravel.android.aidl.MDMAgentService";
        request.clientName = "MDMClient";
        return request;
    }

    @Test
    public void signedMailAppIsRegisteredAndAskedForItsPolicies() throws Exception {
        String mailApp = TdiService.PACKAGE_NITRODESK_TOUCHDOWN_1x;
        install(mailApp, TdiService.SIGNATURE_NITRODESK_TOUCHDOWN_1x);
        MailAgentService agent = new MailAgentService();
        // Makes Robolectric answer a bind for the MDMTDClient intent aimed at that class with the
        // in-process MailAgentService, so its recorded commands can be read afterwards.
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("MDMTDClient").setClassName(mailApp, "com.garravel.android.aidl.MDMAgentService"),
                new ComponentName(mailApp, "com.garravel.android.aidl.MDMAgentService"), agent);

        IMDMClientService service = IMDMClientService.Stub.asInterface(
                Robolectric.buildService(TdiService.class).create().get().onBind(new Intent()));
        assertEquals(0, service.doRegister(registration(mailApp)).getResponseCode());
        // Runs whatever is queued on the main looper; the agent's command list is checked only
        // after this.
        ShadowLooper.idleMainLooper();

        // Only the last recorded command is checked; an empty list throws here rather than failing
        // the assertion.
        String last = agent.commands.get(agent.commands.size() - 1);
        assertTrue(last, last.contains("getpolicies"));
    }

    @Test
    public void mailAppWithAnotherSignatureIsRefused() throws Exception {
        // No agent service is wired for binding in this test, and only the response code is
        // checked.
        install(TdiService.PACKAGE_NITRODESK_TOUCHDOWN_2x, "3082010a0282010100");
        IMDMClientService service = IMDMClientService.Stub.asInterface(
                Robolectric.buildService(TdiService.class).create().get().onBind(new Intent()));
        assertEquals(1, service.doRegister(registration(TdiService.PACKAGE_NITRODESK_TOUCHDOWN_2x)).getResponseCode());
    }
}
