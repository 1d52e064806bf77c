package com.tellelin.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import com.melveren.npcommon.DynamicDataHandler;
import com.melveren.npcommon.IPacketDataHandler;
import com.melveren.npcommon.Packet;
import com.melveren.npcommon.ServicesEnumeration;
import com.melveren.npcommon.services.FileCommand;
import com.melveren.npcommon.services.FileServiceHandler;
import com.melveren.npcommon.services.GpsCommand;
import com.melveren.npcommon.services.GpsServiceHandler;
import com.melveren.npcommon.services.InventoryCommand;
import com.melveren.npcommon.services.InventoryServiceHandler;
import com.melveren.npcommon.services.ParametersHandler;
import com.melveren.npcommon.services.PingServiceHandler;
import com.melveren.npcommon.services.SecurityCommand;
import com.melveren.npcommon.services.SecurityServiceHandler;
import com.melveren.npcommon.services.ServiceDataHandler;
import com.melveren.npcommon.services.ShellCommand;
import com.melveren.npcommon.services.ShellServiceHandler;
import com.melveren.npcommon.services.SimpleRequestCommand;
import com.melveren.npcommon.services.SimpleRequestServiceHandler;
import com.melveren.npcommon.services.SpConfigCommand;
import com.melveren.npcommon.services.SpConfigServiceHandler;
import com.melveren.npcommon.services.XmlConfigCommand;
import com.melveren.npcommon.services.XmlConfigServiceHandler;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.job.ConnectedAgent;
import com.tellelin.configuration.AdminFunction;
import com.tellelin.container.agent.provider.policy.PolicyMetaData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

/**
 * M2: server commands as KernelService hands them on: a packet the server wrote, read back on the client's
 * side and given to ProcessPacketService; what the handler does and the reply it sends. The hardware inventory
 * and the locate command go to a running agent over the management server stand-in's channel, which reads
 * the answers back as the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerCommandsTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final RecordingShtp shtp = new RecordingShtp(ctx);

    private final ExecutorService comm = Executors.newSingleThreadExecutor();
    private ConnectedAgent agent;

    @Before
    public void postedRepliesStayQueued() {
        // the replies a handler posts for the communication thread are read from the link's queue
        shtp.recordPosted = false;
    }

    @After
    public void serverSide() throws Exception {
        comm.shutdownNow();
        if (agent != null) {
            agent.stop();
        }
    }

    /** Written by the client, read by the server. */
    private static IPacketDataHandler toServer(byte[] bytes) throws Exception {
        ServiceDataHandler.isClient = false;
        DynamicDataHandler ddh = new DynamicDataHandler();
        new Packet(ddh).read(new ByteArrayInputStream(bytes));
        return ddh.getDataHandler();
    }

    /** As KernelService's communication thread hands a service packet on. */
    private boolean process(IPacketDataHandler command) throws Exception {
        DynamicDataHandler ddh = RecordingShtp.fromServer(command);
        return comm.submit(() -> ProcessPacketService.processService(ctx, shtp, ddh.getServiceId(), ddh))
                .get(60, TimeUnit.SECONDS);
    }

    private static byte[] bytes(ByteBuffer b) {
        byte[] a = new byte[b.remaining()];
        b.get(a);
        return a;
    }

    @Test
    public void lockLocksTheDeviceAndAnswersOnlyWithAdmin() throws Exception {
        DevicePolicyManager dpm = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
        KeyguardManager keyguard = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
        SecurityCommand lock = new SecurityCommand(SecurityServiceHandler.LOCK_REQUEST);
        lock.setData("7391"); // the new password

        // without device admin the lock fails and the server hears so
        assertTrue(process(new SecurityServiceHandler(lock)));
        SecurityCommand refused = ((SecurityServiceHandler) toServer(bytes(shtp.getPendingPacket()))).getCmdList().get(0);
        assertEquals(SecurityServiceHandler.LOCK_ANSWER, refused.getCommandCode());
        assertEquals(0xFFFFFFFFL, refused.getReturnCode()); // -1 as the wire's unsigned 32 bits
        assertFalse(keyguard.isKeyguardLocked());

        Shadows.shadowOf(dpm).setActiveAdmin(new ComponentName(ctx, AdminFunction.class));
        assertTrue(process(new SecurityServiceHandler(lock)));
        assertTrue(keyguard.isKeyguardLocked());
        SecurityCommand done = ((SecurityServiceHandler) toServer(bytes(shtp.getPendingPacket()))).getCmdList().get(0);
        assertEquals(SecurityServiceHandler.LOCK_ANSWER, done.getCommandCode());
        assertEquals(0, done.getReturnCode());
    }

    @Test
    public void serverNotificationIsShownAndAcknowledged() throws Exception {
        SimpleRequestCommand note = new SimpleRequestCommand(0);
        note.setFunctionCode(5);
        note.setId(42);
        note.setBuffer("Please update your device today".getBytes("UTF-8"));
        assertTrue(process(new SimpleRequestServiceHandler(note)));

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean shown = false;
        for (Notification n : Shadows.shadowOf(nm).getAllNotifications()) {
            CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
            shown |= text != null && text.toString().equals("Please update your device today");
        }
        assertTrue("the server's text is shown", shown);

        assertEquals(1, shtp.sent.size());
        SimpleRequestCommand ack = ((SimpleRequestServiceHandler) toServer(shtp.sent.get(0))).getCmdList().get(0);
        assertEquals(5, ack.getFunctionCode());
        assertEquals(42, ack.getId());
    }

    @Test
    public void softwareInventoryListsInstalledApps() throws Exception {
        PackageInfo mail = new PackageInfo();
        mail.packageName = "org.example.agentinventory";
        mail.applicationInfo = new ApplicationInfo();
        mail.applicationInfo.packageName = mail.packageName;
        mail.applicationInfo.name = "Mail";
        Shadows.shadowOf(ctx.getPackageManager()).installPackage(mail);
        assertTrue(process(new InventoryServiceHandler(new InventoryCommand(InventoryServiceHandler.CMD_APPS_NEW))));
        boolean listed = false;
        for (InventoryCommand c : ((InventoryServiceHandler) toServer(shtp.sent.get(0))).getCmdList()) {
            listed |= "org.example.agentinventory".equals(c.getPackageName());
        }
        assertTrue("the installed app is in the software list", listed);
    }

    @Test
    public void passwordPolicyWaitsForFirstTimeUseThenSetsTheRules() throws Exception {
        Robolectric.buildService(KernelService.class).create();
        DevicePolicyManager dpm = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(ctx, AdminFunction.class);
        Shadows.shadowOf(dpm).setActiveAdmin(admin);
        XmlConfigCommand policy = new XmlConfigCommand(XmlConfigServiceHandler.REQUEST_ADVANCE);
        policy.setReference(77L);
        policy.setXmlContent("<wap-provisioningdoc><characteristic type=\"androidPasswordPolicy\">"
                + "<parm name=\"passwordQuality\" value=\"" + DevicePolicyManager.PASSWORD_QUALITY_NUMERIC + "\"/>"
                + "<parm name=\"passwordMinimumLength\" value=\"6\"/>"
                + "</characteristic></wap-provisioningdoc>");

        // before first-time use is complete the policy is refused for later
        assertTrue(process(new XmlConfigServiceHandler(policy)));
        XmlConfigCommand later = ((XmlConfigServiceHandler) toServer(bytes(shtp.getPendingPacket()))).getCmdList().get(0);
        assertEquals(1, later.getStatus());
        assertEquals(Long.valueOf(77L), later.getReference());
        assertEquals(0, dpm.getPasswordMinimumLength(admin));

        WorkUtils.setFtuComplete(ctx, true);
        Shadows.shadowOf(dpm).setActivePasswordSufficient(true); // the user's password meets the new rules
        assertTrue(process(new XmlConfigServiceHandler(policy)));
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_NUMERIC, dpm.getPasswordQuality(admin));
        assertEquals(6, dpm.getPasswordMinimumLength(admin));
        XmlConfigCommand applied = ((XmlConfigServiceHandler) toServer(shtp.sent.get(shtp.sent.size() - 1))).getCmdList().get(0);
        assertEquals(0, applied.getStatus());
        assertEquals(Long.valueOf(77L), applied.getReference());
    }

    private static FileCommand put(int code, String path, String content, int continuation) throws Exception {
        FileCommand c = new FileCommand(code);
        c.setPath(path);
        c.setContent(content.getBytes("UTF-8"));
        c.setContinuation(continuation);
        c.setTimeStamp(1700000000L);
        return c;
    }

    private FileCommand fileReply(int index) throws Exception {
        return ((FileServiceHandler) toServer(shtp.sent.get(index))).getCmdList().get(0);
    }

    @Test
    public void fileIsPutInChunksAndItsChecksumAnswered() throws Exception {
        String path = "%99%/files/site.conf";
        assertTrue(process(new FileServiceHandler(put(FileServiceHandler.PUT_FILE, path, "proxy=10.0.0.1;", 1))));
        assertTrue("no answer before the last chunk", shtp.sent.isEmpty());
        assertTrue(process(new FileServiceHandler(put(FileServiceHandler.PUT_FILE_CONTINUE, path, "port=8080", 0))));
        assertEquals(FileServiceHandler.COMMAND_COMPLETED, fileReply(0).getCommandCode());
        File file = new File(ctx.getFilesDir(), "site.conf");
        assertEquals("proxy=10.0.0.1;port=8080", new String(Files.readAllBytes(file.toPath()), "UTF-8"));

        FileCommand sum = new FileCommand(FileServiceHandler.GET_TREE);
        sum.setPath(path);
        assertTrue(process(new FileServiceHandler(sum)));
        FileCommand answer = fileReply(1);
        assertEquals(FileServiceHandler.GET_TREE_ANSWER, answer.getCommandCode());
        assertEquals(file.length(), answer.getFileSize());
        CRC32 crc = new CRC32();
        crc.update(Files.readAllBytes(file.toPath()));
        assertEquals(crc.getValue(), answer.getOption());

        // a file the device cannot write fails at once
        assertTrue(process(new FileServiceHandler(put(FileServiceHandler.PUT_FILE, "%99%/no/such/dir/x.conf", "a=b", 1))));
        assertEquals(FileServiceHandler.COMMAND_FAILED, fileReply(2).getCommandCode());
    }

    private static ShellCommand install(String parameters, String app, long reference) {
        ShellCommand c = new ShellCommand(ShellServiceHandler.APP_INSTALL_REQUEST);
        c.setPath("");
        c.setParameters(parameters);
        c.setData(app);
        c.setReference(reference);
        return c;
    }

    @Test
    public void storeAppOpensItsStorePageAndIsAnsweredOnceInstalled() throws Exception {
        ShellCommand store = install("", "market://details?id=org.example.agentstoreapp", 31L);
        assertTrue(process(new ShellServiceHandler(store)));
        Intent page = Shadows.shadowOf((Application) ctx).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("market://details?id=org.example.agentstoreapp", page.getDataString());
        assertTrue("nothing to answer before the install", shtp.sent.isEmpty());

        PackageInfo notes = new PackageInfo();
        notes.packageName = "org.example.agentstoreapp";
        Shadows.shadowOf(ctx.getPackageManager()).installPackage(notes);
        assertTrue(process(new ShellServiceHandler(store)));
        ShellCommand installed = ((ShellServiceHandler) toServer(shtp.sent.get(0))).getCommand();
        assertEquals(0, installed.getStatus());
        assertEquals(Long.valueOf(31L), installed.getReference());

        // a package file needs device admin
        assertTrue(process(new ShellServiceHandler(install("%99%/files/notes.apk", "org.example.agentpackage", 32L))));
        ShellCommand refused = ((ShellServiceHandler) toServer(shtp.sent.get(1))).getCommand();
        assertEquals(1, refused.getStatus());
        assertEquals(Long.valueOf(32L), refused.getReference());
    }

    @Test
    public void locateReportsTheFixSeenInItsWindow() throws Exception {
        Shadows.shadowOf((Application) ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager shadowLm = Shadows.shadowOf(lm);
        shadowLm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        agent = new ConnectedAgent(ctx);

        agent.server.send(new GpsServiceHandler(new GpsCommand(0)));
        for (int i = 0; i < 100 && shadowLm.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty(); i++) {
            Thread.sleep(100);
        }
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.5);
        fix.setLongitude(2.25);
        fix.setTime(1700000000000L);
        shadowLm.simulateLocation(fix);

        // the report goes out when the 30 s window closes
        DynamicDataHandler report = agent.server.received.poll(45, TimeUnit.SECONDS);
        assertEquals("read by the server", "[]", agent.server.readFailures.toString());
        assertNotNull("the location report", report);
        GpsCommand located = ((GpsServiceHandler) report.getDataHandler()).getCmdList().get(0);
        assertEquals(GpsServiceHandler.LOCALISATION_ANSWER, located.getCommandCode());
        assertEquals(0, located.getReturnCode());
        GpsCommand.Gps gps = located.getGpsList().get(0);
        assertEquals(0, gps.getProvider());
        assertEquals(48.5, Double.parseDouble(gps.getLatitude()), 1e-9);
        assertEquals(2.25, Double.parseDouble(gps.getLongitude()), 1e-9);
    }

    @Test
    public void pingIsNotCountedAndKeepsTheChannel() throws Exception {
        int before = shtp.packetReceived;
        assertTrue(process(new PingServiceHandler()));
        assertEquals(before - 1, shtp.packetReceived);
        assertTrue(shtp.sent.isEmpty());
        assertFalse(shtp.havePendingPackets());
    }

    private SpConfigCommand spAnswer(int i) throws Exception {
        return ((SpConfigServiceHandler) toServer(shtp.sent.get(i))).getCmdList().get(0);
    }

    private static SpConfigServiceHandler appManagement(String json) {
        SpConfigCommand c = new SpConfigCommand(SpConfigServiceHandler.REQUEST_APP_MGMT);
        c.setQuery(json);
        return new SpConfigServiceHandler(c);
    }

    @Test
    public void appManagementPolicyGoesToThePolicyProviderAndIsAnswered() throws Exception {
        String policy = "{\"zdm\":{\"appmgmtpolicy\":{\"app_mgmt_configurations\":{\"app_mgmt_simple_configs\":["
                + "{\"wipeOnJailbreak\":false,\"copyPaste\":true,\"email\":false,\"printDocument\":false,"
                + "\"uploadToSharePoint\":false,\"openInOtherApp\":false},"
                + "{\"wipeOnJailbreak\":false,\"copyPaste\":false,\"email\":false,\"printDocument\":true,"
                + "\"uploadToSharePoint\":false,\"openInOtherApp\":false}]}}}}";
        assertTrue(process(appManagement(policy)));

        ShadowContentResolver resolver = Shadows.shadowOf(ctx.getContentResolver());
        assertEquals(PolicyMetaData.CONTENT_URI, resolver.getDeleteStatements().get(0).getUri());
        List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
        assertEquals(1, inserts.size());
        ContentValues row = inserts.get(0).getContentValues();
        Map<String, Object> expected = new HashMap<>();
        expected.put("COPY_PASTE", 1);
        expected.put("PRINT", 1);
        assertEquals(expected.keySet(), row.keySet());
        assertEquals(1, (int) row.getAsInteger("COPY_PASTE"));
        assertEquals(1, (int) row.getAsInteger("PRINT"));
        boolean told = false;
        for (Intent i : Shadows.shadowOf((Application) ctx).getBroadcastIntents()) {
            told |= "com.tellelin.action.NEWPOLICY".equals(i.getAction());
        }
        assertTrue("the apps hear of the new policy", told);
        assertEquals(SpConfigServiceHandler.ANSWER, spAnswer(0).getCommandCode());
        assertEquals(0, spAnswer(0).getStatus());

        // the same policy again is not applied a second time, but still answered
        assertTrue(process(appManagement(policy)));
        assertEquals(1, resolver.getInsertStatements().size());
        assertEquals(0, spAnswer(1).getStatus());
    }

    @Test
    public void hardwareInventoryReportsTheDevice() throws Exception {
        ShadowBuild.setModel("Tablet X2");
        ShadowBuild.setManufacturer("Example Devices");
        // the HTC probe, as on a device without HTC's interface: the oem stand-in's class fails its static check
        // off an HTC device, which this host's instrumentation surfaces as ExceptionInInitializerError rather
        // than the NoClassDefFoundError the probe catches; the probe keeps its first answer, not found
        try {
            com.tellelin.htcmdm.HtcMdmApiCheck.checkForHtcAPI();
        } catch (ExceptionInInitializerError notOnThisDevice) {
            // the answer kept is false
        }
        // an installed app is signed
        Signature signer = new Signature(new byte[] {0x30, 0x03, 0x02, 0x01, 0x07});
        Shadows.shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).signatures =
                new Signature[] {signer};
        agent = new ConnectedAgent(ctx);
        agent.server.send(new InventoryServiceHandler(new InventoryCommand(InventoryServiceHandler.CMD_DEVINFO)));
        DynamicDataHandler answer = agent.server.received.poll(30, TimeUnit.SECONDS);
        assertEquals("read by the server", "[]", agent.server.readFailures.toString());
        assertNotNull("the inventory's answer", answer);

        Map<Integer, String> info = new HashMap<>();
        for (InventoryCommand c : ((InventoryServiceHandler) answer.getDataHandler()).getCmdList()) {
            info.put(c.getDevInfoIndex(), c.getDevInfoValue());
        }
        assertEquals("Tablet X2", info.get(1));
        assertEquals("Android", info.get(2));
        assertEquals("Example Devices", info.get(33));
        assertEquals(ctx.getPackageName(), info.get(74));
        assertEquals("" + Build.VERSION.SDK_INT, info.get(38));
        CRC32 signature = new CRC32();
        signature.update(signer.toByteArray());
        assertEquals("" + signature.getValue(), info.get(9));
    }

    @Test
    public void oldAppListNamesEachInstalledApp() throws Exception {
        PackageInfo notes = new PackageInfo();
        notes.packageName = "org.example.oldlistnotes";
        notes.applicationInfo = new ApplicationInfo();
        notes.applicationInfo.packageName = notes.packageName;
        notes.applicationInfo.nonLocalizedLabel = "Notes";
        notes.applicationInfo.sourceDir = "/data/app/org.example.oldlistnotes/base.apk";
        Shadows.shadowOf(ctx.getPackageManager()).installPackage(notes);

        assertTrue(process(new InventoryServiceHandler(new InventoryCommand(InventoryServiceHandler.CMD_APPS))));
        String dir = null;
        for (InventoryCommand c : ((InventoryServiceHandler) toServer(shtp.sent.get(0))).getCmdList()) {
            assertEquals(InventoryServiceHandler.CMD_APPS, c.getCommandCode());
            if ("Notes".equals(c.getAppName())) {
                dir = c.getDir();
            }
        }
        assertEquals("/data/app/org.example.oldlistnotes/base.apk", dir);
    }

    @Test
    public void secureBrowserPolicyIsKeptAsTheBrowsersXmlOnAManagedDevice() throws Exception {
        WorkUtils.setMDMEnrolled(ctx, true);
        final String policy = "{\"zdm\":{\"securebrowser\":{"
                + "\"Bookmarks\":{\"homePage\":\"https://portal.example\",\"categories\":[{\"name\":\"/Work\","
                + "\"bookmarkArray\":[{\"name\":\"Wiki\",\"url\":\"https://wiki.example\"}]}]},"
                + "\"UICustomization\":{\"hideURL\":true},"
                + "\"BlacklistWhitelist\":{\"Whitelist\":{\"urlArray\":[\"a.example\",\"b.example\"]},"
                + "\"Blacklist\":{\"urlArray\":[\"c.example\"]}}}}}";
        // the server's request 12 in the request layout (code, flag, text), which this codec only writes for 0, 4 and 8
        SpConfigServiceHandler browser = new SpConfigServiceHandler() {
            @Override
            public byte[] toByteArray() throws com.melveren.npcommon.NPException {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                b.write(SpConfigServiceHandler.REQUEST_SECURE_BROWSER);
                com.melveren.npcommon.Serializer.writeUInt4(b, 0);
                com.melveren.npcommon.Serializer.writeString(b, policy);
                return b.toByteArray();
            }
        };
        assertTrue(process(browser));

        String xml = com.tellelin.gui.MDMSharedPrefUtils.getSharedPrefSecureBrowserPolicy(ctx);
        assertTrue(xml, xml.contains("<WorxWebHomePageURL>https://portal.example</WorxWebHomePageURL>"));
        assertTrue(xml, xml.contains("<WorxWebPreloadBookmarks>\"Work\", \"Wiki\", https://wiki.example</WorxWebPreloadBookmarks>"));
        assertTrue(xml, xml.contains("<WorxWebUICustomization>WWUX_HideAddressBar</WorxWebUICustomization>"));
        // the whitelist wins over the blacklist
        assertTrue(xml, xml.contains("<WorxWebURLRestrictions>+a.example,+b.example</WorxWebURLRestrictions>"));
        boolean told = false;
        for (Intent i : Shadows.shadowOf((Application) ctx).getBroadcastIntents()) {
            told |= "com.pelvaro.intent.action.SECURE_BROWSER_POLICY_CHANGED".equals(i.getAction());
        }
        assertTrue("the browser hears of its policy", told);
        assertEquals(0, spAnswer(0).getStatus());
    }

    @Test
    public void commandsTheAgentCannotServeAreRefusedOrPassedOver() throws Exception {
        // an SP_CONFIG command the agent does not handle, and an app-management policy without its settings, fail
        SpConfigCommand attachment = new SpConfigCommand(SpConfigServiceHandler.REQUEST_ENCRYPTED_EMAIL_ATTACHMENT);
        attachment.setQuery("{}");
        assertTrue(process(new SpConfigServiceHandler(attachment)));
        assertEquals(1, spAnswer(0).getStatus());
        assertTrue(process(appManagement("{\"zdm\":{}}")));
        assertEquals(1, spAnswer(1).getStatus());

        // an inventory command and a service the agent does not know get no answer; the channel is kept
        assertTrue(process(new InventoryServiceHandler(new InventoryCommand(InventoryServiceHandler.CMD_ID))));
        Map<String, String> parameters = new HashMap<>();
        parameters.put("locale", "fr");
        assertTrue(process(new ParametersHandler(parameters)));
        assertEquals(2, shtp.sent.size());

        // a packet whose inventory command code is out of range is refused as it is read
        InventoryServiceHandler malformed = new InventoryServiceHandler() {
            @Override
            public byte[] toByteArray() {
                return new byte[] {42};
            }
        };
        try {
            RecordingShtp.fromServer(malformed);
            fail("an inventory command 42 is read");
        } catch (Exception refused) {
            assertTrue(String.valueOf(refused.getMessage()), String.valueOf(refused).contains("(42) is incorrect")
                    || String.valueOf(refused.getCause()).contains("(42) is incorrect"));
        }
    }
}
