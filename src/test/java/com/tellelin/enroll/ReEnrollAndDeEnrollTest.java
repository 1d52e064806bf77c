/*
 * Checks what EnrollClient does when leaving the server and when starting enrollment over, and
 * what EnrollUtil reads from the server information. Each test makes one call under test and then
 * inspects the shadow application's next started service or activity and the flags EnrollUtil
 * reports.
 */
package com.tellelin.enroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.pelvaro.work.common.TellelinHelper;
import com.tellelin.communication.KernelService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** M4: leaving the server (de-enroll), starting over (re-enroll), and what the server's information sets. */
@RunWith(RobolectricTestRunner.class)
public class ReEnrollAndDeEnrollTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void deEnrollStartsTheAgentToWipeAndMarksTheAccountDeleted() {
        EnrollClient.deEnroll(context, false);

        // De-enroll is seen through the service it starts: KernelService with the up extra set,
        // plus the unenrolling and account-deletion flags checked below.
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(KernelService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("up", false));
        assertTrue(TellelinHelper.isMDMUnEnrolling());
        assertTrue(EnrollUtil.isAccountDeletionStarted(context));
    }

    @Test
    public void reEnrollGoesBackToFirstUseAndAsksForTheTermsAgain() {
        // Accepting the terms first shows that re-enroll resets the acceptance to false.
        EnrollUtil.setTANDCAcceptanceStatus(true, context);
        EnrollClient.startReEnrollment(context);

        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals("com.pelvaro.work.common.activities.FTUActivity", started.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK must be set, so the first-use screen replaces the current task.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(EnrollUtil.getTANDCAcceptanceStatus(context));
    }

    @Test
    public void serverInformationGivesTheEnrollModesAndServesALaterInvitation() throws Exception {
        // the server information as the management server stand-in sends it
        String info = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><result><serverInfo>"
                + "<enrollmentConfig><enrollmentEnabled>true</enrollmentEnabled><enrollmentPIN>false</enrollmentPIN>"
                + "<enrollmentPassword>true</enrollmentPassword><enrollmentUsername>true</enrollmentUsername>"
                + "</enrollmentConfig><server_mode>LIC_MODE_MDM</server_mode><status>0</status></serverInfo></result>";
        // The PIN mode follows enrollmentPIN false, and the unique-key mode comes back true from
        // the same information.
        Map<String, Boolean> modes = EnrollUtil.parseEnrollModesAndSharedWorkProperties(context, info);
        assertEquals(Boolean.FALSE, modes.get(EnrollUtil.KEY_ENROLL_MODE_PIN));
        assertEquals(Boolean.TRUE, modes.get(EnrollUtil.KEY_ENROLL_MODE_UNIQUE_KEY));

        // an invitation link then enrolls with the server information already fetched
        com.tellelin.enroll.invitation.Invitation invitation = new com.tellelin.enroll.invitation.InvitationProcessor(
                context, new com.tellelin.enroll.invitation.InvitationParser())
                .process("https://mdm.example/zdm/enroll?s=127.0.0.1:4443&p=/zdm&u=alice&t=tok123");
        assertEquals("alice", invitation.getUser());
    }
}
