/*
 * Checks that AuthenticateOffline, when a managed app starts it for a result, opens SignInActivity
 * in offline-only mode and passes the sign-in's outcome back to that app. startFor builds the
 * screen with Robolectric, sets the calling package and runs only onCreate. Each test then reads
 * the sign-in launch that the shadow recorded and feeds a result back into it. A screen with no
 * caller must finish at once without opening any sign-in.
 */
package com.pelvaro.work.MAM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;
import com.pelvaro.mdx.agent.subsystem.MDXAgent;
import com.pelvaro.work.activities.SignInActivity;
import com.pelvaro.work.enums.AsyncTaskStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** X1: a managed app asks for an offline logon; the sign-in screen's answer goes back to it. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticateOfflineTest {

    /**
     * Only create() is run, not start or resume, so the sign-in launch that the tests read must
     * already have been made during creation.
     */
    private static AuthenticateOffline startFor(String callingPackage) {
        Intent request = new Intent().setClassName(RuntimeEnvironment.getApplication(), AuthenticateOffline.class.getName())
                .putExtra("LogonReason", "app start");
        ActivityController<AuthenticateOffline> controller = Robolectric.buildActivity(AuthenticateOffline.class, request);
        // The calling package is set on the shadow before create(). The null-caller case shows
        // that creation already decides whether to open a sign-in or to finish.
        ShadowActivity shadow = shadowOf(controller.get());
        shadow.setCallingPackage(callingPackage);
        controller.create();
        return controller.get();
    }

    @Test
    public void aSuccessfulOfflineSignInIsReturnedToTheApp() {
        AuthenticateOffline screen = startFor("org.example.mail");
        ShadowActivity shadow = shadowOf(screen);

        // This takes the one launch-for-result that the shadow recorded. Its request code, 10000,
        // is the one that receiveResult below has to match.
        ShadowActivity.IntentForResult signIn = shadow.getNextStartedActivityForResult();
        assertEquals(SignInActivity.class.getName(), signIn.intent.getComponent().getClassName());
        assertEquals(10000, signIn.requestCode);
        assertEquals(SignInActivity.SignInMode.OFFLINE_ONLY, signIn.intent.getSerializableExtra(SignInActivity.PARAM_SIGN_IN_MODE));

        // The result intent built by MDXAgent.getOfflineAuthResultIntent stands for a successful
        // offline sign-in with the user challenged. The screen must then finish with RESULT_OK and
        // copy AuthenticationType OFFLINE, AuthResult and userChallenged into its own result.
        shadow.receiveResult(signIn.intent, Activity.RESULT_OK, MDXAgent.getOfflineAuthResultIntent(
                RuntimeEnvironment.getApplication(), "org.example.mail", 1, MAMAppInfo.AuthResult.SUCCESSFUL, true));

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Bundle result = shadow.getResultIntent().getExtras();
        assertEquals(MAMAppInfo.AuthenticationType.OFFLINE, result.getSerializable("AuthenticationType"));
        assertEquals(MAMAppInfo.AuthResult.SUCCESSFUL, result.getSerializable("AuthResult"));
        assertTrue(result.getBoolean("userChallenged"));
    }

    @Test
    public void aCancelledSignInReportsNotLoggedOnAndNoCallerGetsNoSignIn() {
        AuthenticateOffline screen = startFor("org.example.mail");
        ShadowActivity shadow = shadowOf(screen);
        ShadowActivity.IntentForResult signIn = shadow.getNextStartedActivityForResult();
        // The sign-in is cancelled with StatusUserCancelled. The answer must be AuthResult
        // CANCELLED with LoggedOn false. Because getBoolean defaults to true, that assert fails
        // when the LoggedOn key is missing, not only when it is true.
        shadow.receiveResult(signIn.intent, Activity.RESULT_CANCELED,
                SignInActivity.getResultIntent(AsyncTaskStatus.StatusUserCancelled, 1));

        Bundle result = shadow.getResultIntent().getExtras();
        assertEquals(MAMAppInfo.AuthResult.CANCELLED, result.getSerializable("AuthResult"));
        assertFalse(result.getBoolean("LoggedOn", true));

        // A start with no calling package opens no sign-in and ends the screen straight away.
        AuthenticateOffline uncalled = startFor(null);
        assertNull(shadowOf(uncalled).getNextStartedActivityForResult());
        assertTrue(uncalled.isFinishing());
    }
}
