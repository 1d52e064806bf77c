package com.tellelin.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import com.melveren.npcommon.DynamicDataHandler;
import com.melveren.npcommon.Packet;
import com.melveren.npcommon.services.ServiceDataHandler;
import com.melveren.npcommon.services.XmlConfigCommand;
import com.melveren.npcommon.services.XmlConfigServiceHandler;
import com.tellelin.communication.KernelService;
import com.tellelin.communication.SHTP;
import com.tellelin.manager.ManagerXmlConfig;
import com.tellelin.manager.vpn.AndroidEnterpriseVpnFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/** M6: the server's XML policies for the camera and for shortcuts, applied and answered. */
@RunWith(RobolectricTestRunner.class)
public class PolicyAppliersTest {
    private Application context;
    private ComponentName admin;
    private final List<byte[]> replies = new ArrayList<>();

    @Before
    public void agentRunning() throws Exception {
        context = RuntimeEnvironment.getApplication();
        admin = new ComponentName(context, AdminFunction.class);
        // the agent's service context, which KernelService keeps while it runs
        java.lang.reflect.Field running = KernelService.class.getDeclaredField("context");
        running.setAccessible(true);
        running.set(null, context);
    }

    /** The server's command over the wire format, handled as ProcessPacketService hands it over. */
    private long apply(String characteristic) throws Exception {
        Long status = send(characteristic);
        assertTrue("an answer to the server", status != null);
        return status;
    }

    /** The status the agent answers, or null while it has not answered yet. */
    private Long send(String characteristic) throws Exception {
        XmlConfigCommand command = new XmlConfigCommand(XmlConfigServiceHandler.REQUEST);
        command.setXmlContent("<wap-provisioningdoc>" + characteristic + "</wap-provisioningdoc>");
        ServiceDataHandler.isClient = false;
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        new Packet(new XmlConfigServiceHandler(command)).writeUncounted(wire, null);
        ServiceDataHandler.isClient = true;
        DynamicDataHandler incoming = new DynamicDataHandler();
        new Packet(incoming).read(new ByteArrayInputStream(wire.toByteArray()));

        replies.clear();
        SHTP shtp = new SHTP(context) {
            @Override
            public long send(ByteBuffer buffer, boolean record) {
                byte[] b = new byte[buffer.remaining()];
                buffer.get(b);
                replies.add(b);
                return 0;
            }
        };
        KernelService.shtp = shtp;
        // on the agent's communication thread, as KernelService runs it
        Thread agent = new Thread(() -> new ManagerXmlConfig(context, shtp, incoming, AndroidEnterpriseVpnFactory.buildHelper()));
        agent.start();
        agent.join(30000);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        return answer();
    }

    private Long answer() throws Exception {
        ByteBuffer posted = KernelService.shtp.getPendingPacket();
        if (posted != null) {
            KernelService.shtp.send(posted, false);
        }
        if (replies.isEmpty()) {
            return null;
        }
        assertEquals(1, replies.size());
        DynamicDataHandler reply = new DynamicDataHandler();
        new Packet(reply).read(new ByteArrayInputStream(replies.get(0)));
        replies.clear();
        return ((XmlConfigServiceHandler) reply.getDataHandler()).getCommand().getStatus();
    }

    @Test
    public void cameraPolicyDisablesTheCameraOnlyWhenTheAgentIsAdmin() throws Exception {
        DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
        String noCamera = "<characteristic type=\"restrictions\"><parm name=\"allowCamera\" value=\"0\"/></characteristic>";

        assertNotEquals(0, apply(noCamera));

        shadowOf(dpm).setActiveAdmin(admin);
        assertFalse(dpm.getCameraDisabled(admin));
        assertEquals(0, apply(noCamera));
        assertTrue(dpm.getCameraDisabled(admin));
    }

    @Test
    public void shortcutPolicyPinsALauncherShortcutToTheAddress() throws Exception {
        assertEquals(0, apply("<characteristic type=\"shortcut\"><parm name=\"label\" value=\"Intranet\"/>"
                + "<parm name=\"url\" value=\"https://intranet.example/home\"/>"
                + "<parm name=\"delete\" value=\"0\"/></characteristic>"));
        List<ShortcutInfo> pinned = context.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals("Intranet", pinned.get(0).getId());
        assertEquals("https://intranet.example/home", pinned.get(0).getIntent().getDataString());
    }

    @Test
    public void uninstallPolicyAsksTheUserAndAnswersOnceTheUninstallerIsDone() throws Exception {
        android.content.pm.PackageInfo game = new android.content.pm.PackageInfo();
        game.packageName = "com.example.game";
        shadowOf(context.getPackageManager()).installPackage(game);
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);

        assertEquals(null, send("<characteristic type=\"UnInstall\"><characteristic type=\"com.example.game\">"
                + "<parm name=\"uninstall\" value=\"1\"/></characteristic></characteristic>"));
        android.content.Intent screen = shadowOf(context).getNextStartedActivity();
        assertEquals(Uninstaller.class.getName(), screen.getComponent().getClassName());

        Uninstaller uninstaller = org.robolectric.Robolectric.buildActivity(Uninstaller.class, screen).setup().get();
        org.robolectric.shadows.ShadowActivity.IntentForResult delete = shadowOf(uninstaller).getNextStartedActivityForResult();
        assertEquals(android.content.Intent.ACTION_DELETE, delete.intent.getAction());
        assertEquals("package:com.example.game", delete.intent.getDataString());

        // the system's uninstaller reports a cancelled result when it is done
        shadowOf(uninstaller).receiveResult(delete.intent, android.app.Activity.RESULT_CANCELED, null);
        assertEquals(Long.valueOf(0), answer());
    }

    @Test
    public void selfUninstallThatTheUserCancelsIsAskedAgain() throws Exception {
        android.content.Intent self = new android.content.Intent(context, Uninstaller.class).putExtra("mySelf", true);
        Uninstaller uninstaller = org.robolectric.Robolectric.buildActivity(Uninstaller.class, self).setup().get();
        org.robolectric.shadows.ShadowActivity.IntentForResult delete = shadowOf(uninstaller).getNextStartedActivityForResult();
        assertEquals("package:" + context.getPackageName(), delete.intent.getDataString());
        // Android delivers a result only for a request code of 0 or more
        assertTrue(delete.requestCode >= 0);

        shadowOf(context).clearNextStartedActivities();
        shadowOf(uninstaller).receiveResult(delete.intent, android.app.Activity.RESULT_CANCELED, null);
        android.content.Intent again = shadowOf(context).getNextStartedActivity();
        assertEquals(Uninstaller.class.getName(), again.getComponent().getClassName());
        assertTrue(again.getBooleanExtra("mySelf", false));
    }

    @Test
    public void selfUninstallScreenWaitsForThePromptsAnswer() throws Exception {
        android.content.Intent self = new android.content.Intent(context, Uninstaller.class).putExtra("mySelf", true);
        Uninstaller uninstaller = org.robolectric.Robolectric.buildActivity(Uninstaller.class, self).setup().get();
        // a finishing activity gets no result from the prompt it started
        assertFalse(uninstaller.isFinishing());
        android.content.Intent delete = shadowOf(uninstaller).getNextStartedActivityForResult().intent;
        shadowOf(uninstaller).receiveResult(delete, android.app.Activity.RESULT_CANCELED, null);
        assertTrue(uninstaller.isFinishing());
    }

    @Test
    public void installOfAPackageFileThatIsMissingIsAnsweredNotInstalled() throws Exception {
        SHTP shtp = new SHTP(context);
        KernelService.shtp = shtp;
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);

        PackageInstallation.request(context, "com.example.tool", 21L, "/nonexistent/tool.apk", false);
        android.content.Intent screen = shadowOf(context).getNextStartedActivity();
        assertEquals(Installer.class.getName(), screen.getComponent().getClassName());
        org.robolectric.Robolectric.buildActivity(Installer.class, screen).setup();

        ByteBuffer posted = shtp.getPendingPacket();
        byte[] bytes = new byte[posted.remaining()];
        posted.get(bytes);
        DynamicDataHandler reply = new DynamicDataHandler();
        new Packet(reply).read(new ByteArrayInputStream(bytes));
        com.melveren.npcommon.services.ShellCommand answer =
                ((com.melveren.npcommon.services.ShellServiceHandler) reply.getDataHandler()).getCommand();
        assertEquals(1, answer.getStatus());
        assertEquals(21L, (long) answer.getReference());
    }

    @Test
    public void installWhoseUserBacksOutOfTheUnknownSourcesScreenIsDroppedAndFreesTheInstaller() throws Exception {
        KernelService.shtp = new SHTP(context);
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(false);
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);

        PackageInstallation.request(context, "com.example.tool", 22L, "/nonexistent/tool.apk", false);
        Installer installer = org.robolectric.Robolectric.buildActivity(Installer.class,
                shadowOf(context).getNextStartedActivity()).setup().get();
        android.content.Intent unknownSources = shadowOf(installer).getNextStartedActivityForResult().intent;
        shadowOf(installer).receiveResult(unknownSources, android.app.Activity.RESULT_CANCELED, null);

        assertEquals(null, PackageInstallation.get(22L));
        assertFalse(Installer.isProcessing());
    }
}
