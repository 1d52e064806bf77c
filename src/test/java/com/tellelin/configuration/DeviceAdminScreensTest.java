package com.tellelin.configuration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.melveren.npcommon.DynamicDataHandler;
import com.melveren.npcommon.Packet;
import com.melveren.npcommon.services.PingServiceHandler;
import com.melveren.npcommon.services.XmlConfigCommand;
import com.melveren.npcommon.services.XmlConfigServiceHandler;
import com.pelvaro.work.common.WorkUtils;
import com.tellelin.certificate.InstallCertificate;
import com.tellelin.communication.ExternalRequest;
import com.tellelin.communication.KernelService;
import com.tellelin.communication.SHTP;
import com.tellelin.configuration.receivers.PasswordReceiver;
import com.tellelin.enroll.Dialogue;
import com.tellelin.tunnel.ManagerTunnel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;

/** M5: the device-admin receiver and its controller, the password prompt, certificate install, the deep link. */
@RunWith(RobolectricTestRunner.class)
public class DeviceAdminScreensTest {
    private Application context;
    private ComponentName admin;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        admin = new ComponentName(context, AdminFunction.class);
        KernelService.shtp = new SHTP(context);
        // the agent's side of the packet codec, as KernelService sets it
        com.melveren.npcommon.services.ServiceDataHandler.isClient = true;
    }

    private static Object sentHandler() throws Exception {
        ByteBuffer packet = KernelService.shtp.getPendingPacket();
        assertNotNull("a packet for the server", packet);
        byte[] bytes = new byte[packet.remaining()];
        packet.get(bytes);
        DynamicDataHandler ddh = new DynamicDataHandler();
        new Packet(ddh).read(new ByteArrayInputStream(bytes));
        return ddh.getDataHandler();
    }

    @Test
    public void adminEnabledAndDisabledEventsAreRecorded() {
        context.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin));
        ShadowLooper.idleMainLooper();
        assertTrue(WorkUtils.isDeviceAdminEnabled(context));

        context.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED).setComponent(admin));
        ShadowLooper.idleMainLooper();
        assertFalse(WorkUtils.isDeviceAdminEnabled(context));
    }

    @Test
    public void controllerAsksForAdminAndGoesOnToEnrollOnceGranted() {
        Intent ask = new Intent(context, AdminFunction.Controller.class).putExtra(AdminFunction.Controller.COMMAND_KEY,
                AdminFunction.Controller.ADMIN_ENABLE);
        AdminFunction.Controller controller = Robolectric.buildActivity(AdminFunction.Controller.class, ask).setup().get();

        ShadowActivity.IntentForResult request = shadowOf(controller).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
        assertEquals(admin, request.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        shadowOf(context.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
        shadowOf(controller).receiveResult(request.intent, Activity.RESULT_OK, null);
        Intent enroll = null;
        for (Intent next; (next = shadowOf(controller).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().endsWith(".MDMEnrollActivity")) {
                enroll = next;
            }
        }
        assertTrue(enroll.getBooleanExtra("enroll", false));
    }

    @Test
    public void refusingOptionalAdminGoesOnToAddTheAppStoreAccount() {
        // management is optional and the server has an app store
        WorkUtils.setAppCURL(context, "https://127.0.0.1:1/apps");
        Intent ask = new Intent(context, AdminFunction.Controller.class).putExtra(AdminFunction.Controller.COMMAND_KEY,
                AdminFunction.Controller.ADMIN_ENABLE);
        AdminFunction.Controller controller = Robolectric.buildActivity(AdminFunction.Controller.class, ask).setup().get();

        ShadowActivity.IntentForResult request = shadowOf(controller).getNextStartedActivityForResult();
        shadowOf(controller).receiveResult(request.intent, Activity.RESULT_CANCELED, null);

        Intent next = shadowOf(context).getNextStartedActivity();
        assertNotNull("the account screen", next);
        assertTrue(next.getComponent().getClassName().endsWith("AllInOneActivity"));
        assertFalse(WorkUtils.isMDMEnrolled(context));
        assertTrue(controller.isFinishing());
    }

    @Test
    public void passwordPromptOpensOnceAndClosesOnADeviceWithoutResetToken() {
        ShadowSettings.setCanDrawOverlays(true);
        KernelService.passActivity.set(0);
        Intent ask = new Intent(context, PasswordReceiver.class).setAction(KernelService.INTENT_ASK_UNIQUE_KEY);
        context.sendBroadcast(ask);
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(PasswordActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, KernelService.passActivity.get());

        context.sendBroadcast(ask);
        ShadowLooper.idleMainLooper();
        assertNull("a prompt already open is not opened again", shadowOf(context).getNextStartedActivity());

        PasswordActivity prompt = Robolectric.buildActivity(PasswordActivity.class, started).setup().get();
        assertTrue(prompt.isFinishing());
        assertEquals(0, KernelService.passActivity.get());
    }

    @Test
    public void certificateGoesToTheSystemInstallerAndTheAnswerBackToTheServer() throws Exception {
        byte[] der = {0x30, (byte) 0x82, 0x01, 0x0a, 0x02, 0x01};
        Intent install = new Intent(context, InstallCertificate.class)
                .putExtra(InstallCertificate.CERTIFICATE, der)
                .putExtra(InstallCertificate.ID_CERTIFICAT, "corp-root")
                .putExtra(InstallCertificate.CERTIFICAT_FINGERPRINT, "ab12")
                .putExtra(InstallCertificate.CERTIFICAT_REFERENCE_RESPONSE, 77L);
        InstallCertificate activity = Robolectric.buildActivity(InstallCertificate.class, install).setup().get();

        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertArrayEquals(der, request.intent.getByteArrayExtra("CERT"));
        assertTrue(request.intent.getStringExtra("name").endsWith("_corp-root"));

        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        XmlConfigCommand answer = ((XmlConfigServiceHandler) sentHandler()).getCommand();
        assertEquals(0, answer.getStatus());
    }

    @Test
    public void mailAppLinkQueuesAPingAndOtherLinksDoNot() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("atworkcnx:///?source=webeas&action=sync"));
        ExternalRequest activity = Robolectric.buildActivity(ExternalRequest.class, link).setup().get();
        assertTrue(activity.isFinishing());
        assertTrue(sentHandler() instanceof PingServiceHandler);

        Robolectric.buildActivity(ExternalRequest.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("atworkcnx:///?source=other&action=sync"))).setup();
        assertNull(KernelService.shtp.getPendingPacket());
    }

    private static void press(android.app.Dialog dialog, String button) {
        android.content.Context c = dialog.getContext();
        dialog.findViewById(c.getResources().getIdentifier(button, "id", c.getPackageName())).performClick();
    }

    @Test
    public void cameraPromptLeadsToAdminAndTheCameraIsBlockedOnceGranted() throws Exception {
        CameraPermissionActivity prompt = Robolectric.buildActivity(CameraPermissionActivity.class,
                new Intent(context, CameraPermissionActivity.class).putExtra(Restriction.CAMERA_POLICY_VALUE, true))
                .setup().get();
        press(org.robolectric.shadows.ShadowDialog.getLatestDialog(), "positive_btn");
        Intent ask = shadowOf(prompt).getNextStartedActivity();
        assertEquals(AdminFunction.Controller.class.getName(), ask.getComponent().getClassName());

        // the agent runs (its service context is what the controller applies the camera policy with)
        java.lang.reflect.Field running = KernelService.class.getDeclaredField("context");
        running.setAccessible(true);
        running.set(null, context);
        AdminFunction.Controller controller = Robolectric.buildActivity(AdminFunction.Controller.class, ask).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(controller).getNextStartedActivityForResult();
        DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(controller).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(dpm.getCameraDisabled(admin));
    }

    /**
     * The screen with its dialog as Android shows it: created (its layout set), then prepared. This host's showDialog
     * prepares a new dialog without creating it first, and does not prepare one it already holds; so the dialog is
     * created here and handed to the host, and prepared once the host has shown it.
     */
    private static Dialogue startDialogue(Intent intent) {
        org.robolectric.android.controller.ActivityController<Dialogue> screen = Robolectric.buildActivity(Dialogue.class, intent);
        int id = Dialogue.errorCode;
        android.app.Dialog dialog = org.robolectric.util.ReflectionHelpers.callInstanceMethod(screen.get(), "onCreateDialog",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, id));
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(dialog, "dispatchOnCreate",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.os.Bundle.class, null));
        java.util.Map<Integer, android.app.Dialog> held = org.robolectric.util.ReflectionHelpers.getField(shadowOf(screen.get()), "dialogForId");
        held.put(id, dialog);
        Dialogue shown = screen.setup().get();
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(shown, "onPrepareDialog",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, id),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.app.Dialog.class, dialog));
        return shown;
    }

    @Test
    public void remoteControlPromptNamesTheAskerAndPassesTheAnswerToTheTunnel() {
        KernelService.dialogueDisplay = false;
        Dialogue.errorCode = Dialogue.PROMPT_REMOTE;
        Intent prompt = new Intent(context, Dialogue.class).putExtra("user", "helpdesk");
        Dialogue refused = startDialogue(prompt);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals("Remote control helpdesk ?",
                ((android.widget.TextView) dialog.findViewById(com.tellelin.R.id.msg)).getText().toString());
        assertEquals(2000, shadowOf(context.getSystemService(android.os.Vibrator.class)).getMilliseconds());
        press(dialog, "negative_btn");
        assertEquals(ManagerTunnel.RESPONSE_DIALOGUE_NO, ManagerTunnel.RESPONSE_DIALOGUE);
        assertEquals(Dialogue.NO_ERROR, Dialogue.errorCode);
        assertTrue(refused.isFinishing());

        Dialogue.errorCode = Dialogue.PROMPT_REMOTE;
        Dialogue accepted = startDialogue(prompt);
        press(org.robolectric.shadows.ShadowDialog.getLatestDialog(), "positive_btn");
        assertEquals(ManagerTunnel.RESPONSE_DIALOGUE_OK, ManagerTunnel.RESPONSE_DIALOGUE);
        assertTrue(accepted.isFinishing());

        // while another prompt is on screen the screen closes at once, showing nothing
        KernelService.dialogueDisplay = true;
        Dialogue.errorCode = Dialogue.PROMPT_REMOTE;
        Dialogue second = Robolectric.buildActivity(Dialogue.class, prompt).setup().get();
        assertTrue(second.isFinishing());
        assertEquals(Dialogue.PROMPT_REMOTE, Dialogue.errorCode);
        KernelService.dialogueDisplay = false;
        Dialogue.errorCode = Dialogue.NO_ERROR;
    }

    @Test
    public void keystoreWarningIsShownUnderSecurityAndClosedByOkOrBack() {
        KernelService.dialogueDisplay = false;
        Dialogue.errorCode = Dialogue.UNINITIALIZED;
        Intent warning = new Intent(context, Dialogue.class);
        Dialogue ok = startDialogue(warning);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals("Security", ((android.widget.TextView) dialog.findViewById(com.tellelin.R.id.dialog_title)).getText().toString());
        assertEquals("Pass keystore warning", ((android.widget.TextView) dialog.findViewById(com.tellelin.R.id.msg)).getText().toString());
        assertEquals(android.view.View.GONE, dialog.findViewById(com.tellelin.R.id.negative_btn).getVisibility());
        press(dialog, "positive_btn");
        assertTrue(ok.isFinishing());
        assertEquals(Dialogue.NO_ERROR, Dialogue.errorCode);

        // Back on a warning that is up frees the screen for the next prompt
        Dialogue.errorCode = Dialogue.UNINITIALIZED;
        Dialogue back = startDialogue(warning);
        KernelService.dialogueDisplay = true;
        back.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN,
                android.view.KeyEvent.KEYCODE_BACK));
        assertTrue(back.isFinishing());
        assertFalse(KernelService.dialogueDisplay);
        assertEquals(Dialogue.NO_ERROR, Dialogue.errorCode);
    }
}
