/*
 * Checks the invitation-link parser and the check-login JSON parser directly, with no network
 * calls. InvitationParser takes the host and port from the s parameter, the path from p, the user
 * from u and the token from t. LoginStatusParser accepts a checkLogin form and a booleanAnswer
 * form and throws JSONException for an answer with neither.
 */
package com.tellelin.enroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.tellelin.enroll.checklogin.LoginStatusParser;
import com.tellelin.enroll.checklogin.LoginStatusResult;
import com.tellelin.enroll.invitation.Invitation;
import com.tellelin.enroll.invitation.InvitationParser;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** M4: what enrollment reads from an invitation link and from the server's check-login answer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EnrollmentRepliesTest {

    @Test
    public void invitationLinkNamesServerUserAndToken() {
        Invitation invitation = new InvitationParser()
                .parse("https://mdm.example/zdm/enroll?s=127.0.0.1:4443&p=/zdm&u=alice&t=tok123");
        assertEquals("127.0.0.1", invitation.getHost());
        assertEquals(4443, invitation.getPort());
        assertEquals("alice", invitation.getUser());
        assertEquals("tok123", invitation.getToken());
        // The url is built with https from the s host and port plus the p path; the link's own
        // host, mdm.example, does not appear in it.
        assertEquals("https://127.0.0.1:4443/zdm", invitation.getUrl());
    }

    @Test(expected = RuntimeException.class)
    public void invitationWithoutPortIsRefused() {
        // The s parameter here has no port, and parsing is expected to throw a RuntimeException.
        new InvitationParser().parse("https://mdm.example/enroll?s=127.0.0.1&p=/zdm&u=alice&t=tok");
    }

    @Test
    public void checkLoginKeepsTheEnrollModeOnlyForAndroidEnterprise() throws JSONException {
        LoginStatusParser parser = new LoginStatusParser();
        // Without aw set, enrollmentMode deviceOwner is reported as unknown, and the two-factor
        // PIN result is SKIPPED.
        LoginStatusResult legacy = parser.parse("{\"result\":{\"checkLogin\":{\"answer\":true,\"isShared\":false,"
                + "\"username\":\"alice\",\"enrollmentMode\":\"deviceOwner\",\"deviceLimitExceeded\":true}}}");
        assertTrue(legacy.isAuthorized());
        assertEquals("alice", legacy.getUsername());
        assertEquals("unknown", legacy.getEnrollmentMode());
        assertTrue(legacy.isDeviceLimitExceeded());
        assertEquals(LoginStatusResult.SKIPPED, legacy.getTwoFactorPinResult());

        // With aw true the mode is kept as sent, and the version and management type are VERSION_1
        // and GOOGLE_MANAGED.
        LoginStatusResult aw = parser.parse("{\"result\":{\"checkLogin\":{\"answer\":true,\"isShared\":true,"
                + "\"aw\":true,\"enrollmentMode\":\"deviceOwner\"}}}");
        assertTrue(aw.isSharedDevice());
        assertEquals("deviceOwner", aw.getEnrollmentMode());
        assertEquals(LoginStatusResult.VERSION_1, aw.getAwVersion());
        assertEquals(LoginStatusResult.GOOGLE_MANAGED, aw.getAwMgmtType());
    }

    @Test
    public void checkLoginShortFormAndUnknownForm() throws JSONException {
        // The booleanAnswer form carries only answer; false means the user is not authorized.
        assertFalse(new LoginStatusParser().parse("{\"result\":{\"booleanAnswer\":{\"answer\":false}}}").isAuthorized());
        try {
            new LoginStatusParser().parse("{\"result\":{\"status\":\"error\"}}");
            // Reached only if parse accepted the answer; an AssertionError is not a JSONException,
            // so the catch below lets it fail the test.
            throw new AssertionError("an answer with neither form must be refused");
        } catch (JSONException expected) {
            // refused
        }
    }
}
