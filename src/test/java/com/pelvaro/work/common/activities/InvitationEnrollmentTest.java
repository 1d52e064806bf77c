package com.pelvaro.work.common.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.pelvaro.work.activities.AllInOneActivity;
import com.pelvaro.work.activities.AuthControllerUIActivity;
import com.pelvaro.work.authmanager.MDMEnrollActivity;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.customviews.EditTextCustom;
import com.tellelin.R;
import com.tellelin.enroll.TermsAndConditionsWebView;
import com.tellelin.start.ProcessFolders;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A5 by invitation: the user opens the invitation link the server's administrator sent; the launcher
 * hands it to the enrollment screen, which enrolls the invited user with the invitation's token (no
 * password asked), shows the terms and, accepted, provisions the device up to the home screen. A link
 * that lacks its token is refused: the user is back on first-time use.
 */
@RunWith(RobolectricTestRunner.class)
public class InvitationEnrollmentTest extends EnrollmentScreens {

    /** The user opens the link on a fresh install: the system starts the launcher with it. */
    private Intent openLink(String link) throws Exception {
        allowed();
        show(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, LauncherActivity.class));
        Intent next = nextScreen();
        assertEquals(MDMEnrollActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(link, next.getStringExtra(MDMEnrollActivity.KEY_AUTHENTICATION_INTENT_INVITATION));
        return next;
    }

    @Test
    public void theInvitationLinkEnrollsTheInvitedUserWithItsToken() throws Exception {
        // the app fixes its terms folder once per process; each test has its own files folder
        ProcessFolders.ofThisTest(app, com.pelvaro.work.common.Constants.TermsConditionsPath, "TermsAndConditions");
        show(openLink(server.invite("alice@example.com")));
        // the sign-in screen asks for nothing: it shows the invited user, who goes on
        Intent credentials = nextScreen();
        assertEquals(AuthControllerUIActivity.class.getName(), credentials.getComponent().getClassName());
        deviceKeyStores();
        Activity screen = show(credentials);
        assertEquals("alice@example.com", ((EditTextCustom) screen.findViewById(R.id.user)).getText().toString());
        screen.findViewById(R.id.login).performClick();

        Intent terms = nextScreen();
        assertEquals(TermsAndConditionsWebView.class.getName(), terms.getComponent().getClassName());
        assertEquals(1, server.issued.size());
        assertFalse(server.requests.contains("POST /zdm/cxf/checklogin"));
        Intent home = acceptTermsAndAdministrator(terms);

        assertEquals(AllInOneActivity.class.getName(), home.getComponent().getClassName());
        show(home);
        assertTrue(WorkUtils.isMDMEnrolled(app));
        assertEquals("127.0.0.1", WorkUtils.getEmailDomain(app));
    }

    @Test
    public void aLinkWithoutItsTokenIsRefusedAndTheUserIsBackOnFirstTimeUse() throws Exception {
        String link = server.invite("alice@example.com");
        show(openLink(link.substring(0, link.indexOf("&t="))));

        Intent next = nextScreen();
        assertEquals(FTUActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(server.issued.isEmpty());
        assertFalse(WorkUtils.isMDMEnrolled(app));
    }
}
