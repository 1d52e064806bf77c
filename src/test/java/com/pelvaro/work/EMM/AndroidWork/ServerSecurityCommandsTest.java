/*
 * Drives the agent's security-command handling in a work profile the app owns. Each command is
 * encoded as the server writes it, through fromServer. Constructing ManagerSecurity with it
 * carries out the command, and the reply it queues on shtp is read back through posted. JUnit runs
 * the base class's @Before first, so the admin is already active when this class makes it profile
 * owner. The password-policy test skips the channel and calls the provider's setPassword directly.
 */
package com.pelvaro.work.EMM.AndroidWork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.pm.PackageManager;

import com.melveren.npcommon.services.SecurityCommand;
import com.melveren.npcommon.services.SecurityServiceHandler;
import com.pelvaro.work.EMM.EMMProviderFactory;
import com.pelvaro.work.log.Logger;
import com.tellelin.manager.ManagerSecurity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** O2: the server's lock and wipe commands and its password policy, in a work profile the app owns. */
@RunWith(RobolectricTestRunner.class)
public class ServerSecurityCommandsTest extends EnterpriseAgentTest {

    /**
     * Runs after the base class's setup, which has already made the admin active.
     */
    @Before
    public void workProfileOwnedByTheApp() {
        // as Android leaves it after provisioning the profile
        shadowOf(dpm).setProfileOwner(admin);
    }

    // the command as the server writes it and the agent's reader reads it back
    private void serverSends(int code, String data) throws Exception {
        // data is passed as given, including null for commands that carry none.
        SecurityCommand command = new SecurityCommand(code);
        command.setData(data);
        // No reference is kept: the constructor alone processes the command and queues the reply
        // on shtp.
        new ManagerSecurity(app, shtp, fromServer(new SecurityServiceHandler(command)));
    }

    /**
     * Takes the first command of the queued reply; the cast holds only while the reply is a
     * security packet.
     */
    private SecurityCommand reply() throws Exception {
        return ((SecurityServiceHandler) posted(shtp).getDataHandler()).getCmdList().get(0);
    }

    @Test
    public void lockCommandLocksTheDeviceAndAnswers() throws Exception {
        serverSends(SecurityServiceHandler.LOCK_REQUEST, "4321");

        assertTrue(app.getSystemService(KeyguardManager.class).isKeyguardLocked());
        SecurityCommand reply = reply();
        // A successful lock is answered with command code 3 and return code 0.
        assertEquals(3, reply.getCommandCode());
        assertEquals(0, reply.getReturnCode());
    }

    @Test
    public void lockWithoutBeingAdminFails() throws Exception {
        // The profile owner is cleared before the admin is removed, so the app is neither owner
        // nor admin when the lock arrives.
        dpm.clearProfileOwner(admin);
        dpm.removeActiveAdmin(admin);
        serverSends(SecurityServiceHandler.LOCK_REQUEST, "4321");
        assertFalse(app.getSystemService(KeyguardManager.class).isKeyguardLocked());
        // -1 as the packet's unsigned 32-bit field
        assertEquals(0xFFFFFFFFL, reply().getReturnCode());
    }

    @Test
    public void selectiveWipeFromTheServerRemovesTheProfileAndStopsTheApp() throws Exception {
        // The wipe carries no data; the test only checks that the app's own package ends up
        // disabled.
        serverSends(SecurityServiceHandler.CORP_WIPE_REQUEST, null);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getApplicationEnabledSetting(app.getPackageName()));
    }

    @Test
    public void passwordPolicyIsSetOnTheProfileAndTheUserIsAskedForANewPassword() {
        // Keys and values are parallel lists matched by index: for example
        // "passwordMinimumLengthForProfile" pairs with "6", which getPasswordMinimumLength then
        // reads back as 6.
        int status = EMMProviderFactory.getEMMType(app).setPassword(app,
                Arrays.asList("forcePinForProfile", "passwordMinimumLengthForProfile", "passwordQualityForProfile",
                        "maximumFailedPasswordsForWipeForProfile"),
                Arrays.asList("1", "6", String.valueOf(DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC), "5"),
                Logger.getLogger("ManagerXmlConfig"));
        // Each policy is read back for the same admin component, which shows it was applied to the
        // profile's admin.
        assertEquals(6, dpm.getPasswordMinimumLength(admin));
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC, dpm.getPasswordQuality(admin));
        assertEquals(5, dpm.getMaximumFailedPasswordsForWipe(admin));
        // the current password falls short: the user is sent to set a new one
        assertEquals(2, status);
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD,
                shadowOf(app).getNextStartedActivity().getAction());
    }
}
