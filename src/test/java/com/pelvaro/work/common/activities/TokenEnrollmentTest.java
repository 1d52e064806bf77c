package com.pelvaro.work.common.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.pelvaro.work.activities.AllInOneActivity;
import com.pelvaro.work.authmanager.MDMEnrollActivity;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.enrollment.IDPConfiguration;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.security.GenericSecretVault;
import com.tellelin.enroll.TermsAndConditionsWebView;
import com.tellelin.start.ProcessFolders;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ResponseTypeValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/**
 * A5 by token: after first-time use found the server, the user signs in at the server's identity
 * provider, whose sign-in returns to the enrollment screen with its authorization code (the provider's
 * type "Athena": the code is the token the server checks). The server takes a code its sign-in issued:
 * the terms come up and, accepted, the device is provisioned up to the home screen. A code it did not
 * issue is refused and the user is back on first-time use, told why.
 */
@RunWith(RobolectricTestRunner.class)
public class TokenEnrollmentTest extends EnrollmentScreens {

    /**
     * The provider's sign-in is done: the enrollment screen is started as the sign-in's completion, the
     * authorization state and the provider's configuration with it, the response carrying the code.
     */
    private void signedIn(String code) throws Exception {
        typeAddress("alice@example.com");
        assertEquals(MDMEnrollActivity.class.getName(), nextScreen().getComponent().getClassName());
        deviceKeyStores();
        // the sign-in (not in the app's sources) leaves its codes in the vault: the first for the login
        // check, the second for the command channel's connect
        GenericSecretVault.setStringValue(app, "authcode1", code);
        GenericSecretVault.setStringValue(app, "authcode2", server.authorizationCode("alice@example.com"));

        String idp = server.baseUrl() + "/idp";
        AuthorizationServiceConfiguration endpoints =
                new AuthorizationServiceConfiguration(Uri.parse(idp + "/authorize"), Uri.parse(idp + "/token"));
        AuthorizationRequest request = new AuthorizationRequest.Builder(endpoints, "hub", ResponseTypeValues.CODE,
                Uri.parse("com.pelvaro.securehub:/oauth")).build();
        Intent completion = new Intent(app, MDMEnrollActivity.class)
                .putExtras(new AuthorizationResponse.Builder(request).setAuthorizationCode(code).build().toIntent())
                .putExtra(MDMEnrollActivity.EXTRA_AUTH_STATE, new AuthState(endpoints).jsonSerializeString());
        Bundle provider = new Bundle();
        provider.putParcelable(MDMEnrollActivity.KEY_IDP_CONFIGURATION, new IDPConfiguration(idp + "/authorize", "hub",
                null, "Athena", "com.pelvaro.securehub:/oauth", "code", "openid", null, false, "tenant",
                idp + "/token", idp + "/logout", new HashMap<>()));
        completion.putExtra(MDMEnrollActivity.KEY_BUNDLE, provider);
        show(completion);
    }

    @Test
    public void theCodeOfTheServersSignInEnrollsTheDevice() throws Exception {
        // the app fixes its terms folder once per process; each test has its own files folder
        ProcessFolders.ofThisTest(app, com.pelvaro.work.common.Constants.TermsConditionsPath, "TermsAndConditions");
        String code = server.authorizationCode("alice@example.com");
        signedIn(code);

        Intent terms = nextScreen();
        assertEquals(TermsAndConditionsWebView.class.getName(), terms.getComponent().getClassName());
        assertTrue(server.requests.contains("POST /zdm/cxf/checklogin?code=" + code));
        Intent home = acceptTermsAndAdministrator(terms);

        assertEquals(AllInOneActivity.class.getName(), home.getComponent().getClassName());
        show(home);
        assertTrue(WorkUtils.isMDMEnrolled(app));
    }

    @Test
    public void aCodeTheServerDidNotIssueIsRefusedAndTheUserIsBackOnFirstTimeUse() throws Exception {
        signedIn("not-issued");

        Intent next = nextScreen();
        assertEquals(FTUActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(AsyncTaskStatus.StatusMDMAuthGenericError, next.getSerializableExtra("AuthControllerErrorCode"));
        assertFalse(WorkUtils.isMDMEnrolled(app));
    }
}
