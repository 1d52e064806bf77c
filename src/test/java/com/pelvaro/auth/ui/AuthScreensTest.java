package com.pelvaro.auth.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.pelvaro.auth.AuthRequirementsFulfiller;
import com.pelvaro.auth.AuthRequirementsFulfillerParams;
import com.pelvaro.auth.R;
import com.pelvaro.auth.genericforms.GenericFormsRequirement;
import com.pelvaro.work.authcontroller.AuthManagerSingleton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * A4: the logon's web-view step opens the web-view screen from the prompt bridge; what the page
 * hands back reaches the waiting logon. The library's own dialog opens its host screen; what the
 * user types comes back to the waiting caller.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static <T> FutureTask<T> inBackground(Callable<T> call) {
        FutureTask<T> job = new FutureTask<>(call);
        new Thread(job).start();
        return job;
    }

    private Intent startedScreen(FutureTask<?> job) throws Exception {
        for (int i = 0; i < 200 && !job.isDone(); i++) {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no screen was started");
    }

    @Test
    public void webViewStepReturnsWhatThePageHandsBack() throws Exception {
        AuthManagerSingleton.setActiveStoreId(AuthManagerSingleton.FTU_STORE_ID);
        AuthRequirementsFulfiller bridge = AuthManagerSingleton.controller.getAuthRequirementsFulfiller(
                new AuthRequirementsFulfillerParams(AuthManagerSingleton.FTU_STORE_ID, true, null, null));
        FutureTask<String> logon = inBackground(() ->
                bridge.fulfillWebViewRequirement("http://127.0.0.1:1/idp/start", null, "Stop"));

        Intent shown = startedScreen(logon);
        assertEquals(AuthWebViewActivity.class.getName(), shown.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(AuthWebViewActivity.class, shown).setup().get();
        WebView web = null;
        for (int i = 0; i < 200 && web == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            web = screen.findViewById(R.id.AuthManWebView);
            Thread.sleep(20);
        }
        assertNotNull("the web view was not set up", web);
        assertEquals("http://127.0.0.1:1/idp/start", shadowOf(web).getLastLoadedUrl());
        assertEquals("Stop", ((Button) screen.findViewById(R.id.AuthManWebViewCancelButton)).getText().toString());

        // the page's script calls the bridge it was given
        Object external = shadowOf(web).getJavascriptInterface("external");
        Method exit = external.getClass().getMethod("citrixExitWebview", String.class);
        exit.setAccessible(true);
        exit.invoke(external, "saml-assertion-1");

        assertEquals("saml-assertion-1", logon.get(10, TimeUnit.SECONDS));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void webViewStepTakesWhatOnlyAPageOfTheStartHostHandsBack() throws Exception {
        AuthManagerSingleton.setActiveStoreId(AuthManagerSingleton.FTU_STORE_ID);
        AuthRequirementsFulfiller bridge = AuthManagerSingleton.controller.getAuthRequirementsFulfiller(
                new AuthRequirementsFulfillerParams(AuthManagerSingleton.FTU_STORE_ID, true, null, null));
        FutureTask<String> logon = inBackground(() ->
                bridge.fulfillWebViewRequirement("http://127.0.0.1:1/idp/start", null, "Stop"));
        Activity screen = Robolectric.buildActivity(AuthWebViewActivity.class, startedScreen(logon)).setup().get();
        WebView web = null;
        for (int i = 0; i < 200 && web == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            web = screen.findViewById(R.id.AuthManWebView);
            Thread.sleep(20);
        }
        assertNotNull("the web view was not set up", web);
        Object external = shadowOf(web).getJavascriptInterface("external");
        Method exit = external.getClass().getMethod("citrixExitWebview", String.class);
        exit.setAccessible(true);

        // the user follows a link to a page of another host, whose script calls the bridge
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://localhost:1/news", null);
        exit.invoke(external, "news-page-data");
        // back on the start host, the logon page hands back its result
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://127.0.0.1:1/idp/done", null);
        exit.invoke(external, "saml-assertion-2");

        assertEquals("saml-assertion-2", logon.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void libraryDialogReturnsWhatTheUserTyped() throws Exception {
        GenericFormsRequirement[] form = DialogBuilderImplTest.requirements();
        AuthDialog dialogs = new AuthDialog(app);
        FutureTask<AuthDialogManager.AuthDialogResponse> asked = inBackground(() ->
                dialogs.showDialog(new AuthDialogManager.AuthDialogParams(form, "Cancel")));

        Intent shown = startedScreen(asked);
        assertEquals(AuthDialogActivity.class.getName(), shown.getComponent().getClassName());
        Robolectric.buildActivity(AuthDialogActivity.class, shown).setup();
        Dialog dialog = null;
        for (int i = 0; i < 200 && dialog == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != null && latest.isShowing() && latest.findViewById(R.id.AuthManager_USERNAME) != null) {
                dialog = latest;
            }
            Thread.sleep(20);
        }
        assertNotNull("the credential dialog was not shown", dialog);

        ((EditText) dialog.findViewById(R.id.AuthManager_USERNAME)).setText("alice");
        ((EditText) dialog.findViewById(R.id.AuthManager_PASSWORD)).setText("s3cret");
        assertTrue(clickButton(dialog.getWindow().getDecorView(), "Log On"));
        shadowOf(Looper.getMainLooper()).idle();

        AuthDialogManager.AuthDialogResponse response = asked.get(10, TimeUnit.SECONDS);
        assertEquals(AuthDialogManager.DialogResponseType.USER_SUBMIT, response.getResponseType());
        assertEquals("alice", response.getCredentialMap().getSingleValue("login"));
        assertEquals("s3cret", response.getCredentialMap().getSingleValue("passwd"));
    }

    private static boolean clickButton(View root, String text) {
        if (root instanceof Button && text.contentEquals(((Button) root).getText())) {
            return root.performClick();
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (clickButton(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
