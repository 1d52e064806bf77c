package com.tellelin.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.pm.Signature;
import android.content.pm.ShortcutManager;
import android.os.Build;

import com.melveren.npcommon.services.InventoryCommand;
import com.melveren.npcommon.services.InventoryServiceHandler;
import com.melveren.npcommon.services.XmlConfigCommand;
import com.melveren.npcommon.services.XmlConfigServiceHandler;
import com.pelvaro.work.common.WorkUtils;
import com.tellelin.communication.KernelService;
import com.tellelin.communication.RecordingShtp;
import com.tellelin.configuration.AdminFunction;
import com.tellelin.gui.MDMSharedPrefUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * M6: what the agent answers to XML policies it cannot apply (unknown, malformed, a result it does not give,
 * a container the device lacks, an unknown policy type) and to a password policy without admin, with a bad
 * number, or stricter than the user's password, each handed to ProcessPacketService as KernelService's
 * communication thread hands it over.
 */
@RunWith(RobolectricTestRunner.class)
public class XmlPolicyRepliesTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final RecordingShtp shtp = new RecordingShtp(context);
    private long reference = 100;

    private static void agentContext(Application running) throws Exception {
        // the agent's service context, which KernelService keeps while it runs
        Field context = KernelService.class.getDeclaredField("context");
        context.setAccessible(true);
        context.set(null, running);
    }

    @Before
    public void agentRunning() throws Exception {
        agentContext(context);
        KernelService.shtp = shtp;
    }

    @After
    public void agentStopped() throws Exception {
        agentContext(null);
    }

    /** The status the agent answers to the policy, with the policy's reference. */
    private long apply(String xml, boolean xmlResult, boolean onContainer, boolean onContainerLight) throws Exception {
        XmlConfigCommand command = new XmlConfigCommand(XmlConfigServiceHandler.REQUEST_ADVANCE);
        command.setXmlContent(xml);
        command.setReference(++reference);
        command.setGetXmlResult(xmlResult);
        command.setApplyOnContainer(onContainer);
        command.setApplyOnContainerLight(onContainerLight);
        shtp.process(new XmlConfigServiceHandler(command));
        return shtp.lastXmlConfigStatus(reference);
    }

    private long apply(String characteristic) throws Exception {
        return apply("<wap-provisioningdoc>" + characteristic + "</wap-provisioningdoc>", false, false, false);
    }

    @Test
    public void policiesTheAgentDoesNotKnowOrCannotReadAreRefused() throws Exception {
        assertEquals(ManagerXmlConfig.ERROR_NOT_SUPPORTED,
                apply("<characteristic type=\"teleportPolicy\"><parm name=\"enabled\" value=\"1\"/></characteristic>"));
        assertEquals(ManagerXmlConfig.ERROR_EXCEPTION, apply("<wap-provisioningdoc><characteristic type=", false, false, false));
        // a value that is not a number where the policy wants one
        assertEquals(ManagerXmlConfig.ERROR_EXCEPTION, apply("<characteristic type=\"shortcut\"><parm name=\"label\" value=\"Wiki\"/>"
                + "<parm name=\"url\" value=\"https://wiki.example\"/><parm name=\"delete\" value=\"yes\"/></characteristic>"));
    }

    @Test
    public void policyTypesOtherThanSamsungRestrictionsAreRefused() throws Exception {
        assertEquals(ManagerXmlConfig.ERROR_EXCEPTION,
                apply("<POLICY-TYPE>teleportRestrictions</POLICY-TYPE><policy/>", false, false, false));
        // a policy type that is never closed
        assertEquals(ManagerXmlConfig.ERROR_EXCEPTION, apply("<POLICY-TYPE>samsungRestrictions", false, false, false));
    }

    @Test
    public void resultRequestAndContainerPoliciesAreRefusedWithoutApplying() throws Exception {
        String shortcut = "<wap-provisioningdoc><characteristic type=\"shortcut\"><parm name=\"label\" value=\"Wiki\"/>"
                + "<parm name=\"url\" value=\"https://wiki.example\"/><parm name=\"delete\" value=\"0\"/>"
                + "</characteristic></wap-provisioningdoc>";
        ShortcutManager shortcuts = context.getSystemService(ShortcutManager.class);

        assertEquals(ManagerXmlConfig.ERROR_BAD_REQUEST, apply(shortcut, true, false, false));
        // a device without the vendor's container
        assertEquals(ManagerXmlConfig.ERROR_NO_KNOX, apply(shortcut, false, true, false));
        assertEquals(ManagerXmlConfig.ERROR_NO_KNOX, apply(shortcut, false, false, true));
        assertTrue("nothing applied", shortcuts.getPinnedShortcuts().isEmpty());
    }

    @Test
    public void appConfigurationOutsideKioskOrDeviceAdminIsRefusedOnce() throws Exception {
        shtp.sent.clear();
        assertEquals(ManagerXmlConfig.ERROR_DEFAULT, apply("<characteristic type=\"appConfiguration\">"
                + "<parm name=\"intent\" value=\"com.example.launcher\"/><parm name=\"payload\" value=\"{}\"/></characteristic>"));
        assertEquals("one answer", 1, shtp.sent.size());
    }

    @Test
    public void passwordPolicyNeedsAdminAndNumbersAndAsksForANewPasswordWhenTheCurrentOneFallsShort() throws Exception {
        DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(context, AdminFunction.class);
        String policy = "<characteristic type=\"androidPasswordPolicy\">"
                + "<parm name=\"passwordQuality\" value=\"" + DevicePolicyManager.PASSWORD_QUALITY_NUMERIC + "\"/>"
                + "<parm name=\"passwordMinimumLength\" value=\"%s\"/></characteristic>";
        WorkUtils.setFtuComplete(context, true); // enrolled: the policy is applied now
        try {
            assertEquals("without device admin", ManagerXmlConfig.ERROR_DEFAULT, apply(String.format(policy, "6")));

            shadowOf(dpm).setActiveAdmin(admin);
            assertEquals("a length that is not a number", ManagerXmlConfig.ERROR_DEFAULT, apply(String.format(policy, "six")));
            assertEquals(0, dpm.getPasswordMinimumLength(admin));

            // the user's password falls short of the new rules: they are asked for a new one
            ShadowSettings.setCanDrawOverlays(true);
            shadowOf(dpm).setActivePasswordSufficient(false);
            // the app is signed, as on a device (the device's state reports its signature)
            shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                    new Signature[] {new Signature(new byte[] {0x30, 0x03, 0x02, 0x01, 0x07})};
            shtp.sent.clear();
            assertEquals(ManagerXmlConfig.ERROR_SUCCESS, apply(String.format(policy, "6")));
            assertEquals(6, dpm.getPasswordMinimumLength(admin));
            assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, shadowOf(context).getNextStartedActivity().getAction());
            assertEquals("the device's state goes to the server first", 2, shtp.sent.size());
            // the server reads the device's state (an inventory outside a connect) record by record
            InventoryServiceHandler state = (InventoryServiceHandler) shtp.sentToServer(0).getDataHandler();
            assertEquals(InventoryServiceHandler.CMD_DEVINFO_NO_CALLBACK, state.getCommandCode());
            Map<Integer, String> info = new HashMap<>();
            for (InventoryCommand c : state.getCmdList()) {
                info.put(c.getDevInfoIndex(), c.getDevInfoValue());
            }
            assertEquals(Build.MODEL, info.get(1));
            assertEquals(context.getPackageName(), info.get(74));
            assertEquals(2, MDMSharedPrefUtils.getPasswordPolicyStatus(context));
        } finally {
            WorkUtils.setFtuComplete(context, false);
        }
    }
}
