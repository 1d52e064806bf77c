package com.pelvaro.work.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvaro.work.deliveryservices.utilities.AGAuthenticationInfo;
import com.pelvaro.work.webview.WebViewActivity;
import com.tellelin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The small screens a user meets on the way: each starts from its intent and does its job on a tap. */
@RunWith(RobolectricTestRunner.class)
public class SmallScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void unknownSourcesOkOpensTheAppsInstallSettingAndCancelGivesCanceled() {
        Activity screen = Robolectric.buildActivity(CheckForUnknownSourcesActivity.class,
                new Intent(app, CheckForUnknownSourcesActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.positive_btn).performClick();

        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.tellelin", settings.getDataString());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());

        Activity again = Robolectric.buildActivity(CheckForUnknownSourcesActivity.class,
                new Intent(app, CheckForUnknownSourcesActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.negative_btn).performClick();
        assertNull(shadowOf(again).getNextStartedActivity());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
    }

    @Test
    public void locationDisclosureAsksOnlyForWhatIsNotHeldAndDecliningDropsFineLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Intent intent = new Intent(app, LocationDisclosureActivity.class)
                .putExtra("requestCode", 1001)
                .putStringArrayListExtra("permissions", new ArrayList<>(Arrays.asList(
                        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.READ_PHONE_STATE)));

        Activity agreed = Robolectric.buildActivity(LocationDisclosureActivity.class, intent).setup().get();
        agreed.findViewById(R.id.agree).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(agreed).getLastRequestedPermission();
        assertEquals(1001, asked.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, asked.requestedPermissions);
        agreed.onRequestPermissionsResult(1001, asked.requestedPermissions, new int[] {0, 0});
        assertTrue(agreed.isFinishing());

        Activity declined = Robolectric.buildActivity(LocationDisclosureActivity.class, intent).setup().get();
        declined.findViewById(R.id.decline).performClick();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(declined).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void idpWebViewHandsTheRedirectBackAndLoadsEveryOtherPage() {
        Intent intent = new Intent(app, IDPWebViewActivity.class)
                .setData(Uri.parse("http://127.0.0.1:1/idp/authorize"))
                .putExtra("isAthenaConfig", false);
        ActivityController<IDPWebViewActivity> controller = Robolectric.buildActivity(IDPWebViewActivity.class, intent).setup();
        IDPWebViewActivity screen = controller.get();
        WebView web = screen.findViewById(R.id.idp_webview);
        assertEquals("http://127.0.0.1:1/idp/authorize", shadowOf(web).getLastLoadedUrl());

        String first = "com.pelvaro.securehub://oauth/redirect_uri?code=abc123&state=s";
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, first));
        assertEquals(false, shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:1/idp/login"));

        Intent back = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, back.getAction());
        assertEquals(first, back.getDataString());
        // the redirect, opened as a browser opens it, reaches the authorization library's receiver
        Intent browsed = new Intent(Intent.ACTION_VIEW, Uri.parse(first)).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals("net.openid.appauth.RedirectUriReceiverActivity",
                app.getPackageManager().resolveActivity(browsed, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
    }

    @Test
    public void inAppBrowserLoadsTheAppsAddress() {
        Intent intent = WebViewActivity.getLaunchIntent(app, -1, "http://127.0.0.1:1/app/home", true,
                new AGAuthenticationInfo(), null);
        Activity screen = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();

        // the screen keeps its refresh/stop state in the view's id, so the view is found by place
        ViewGroup page = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        WebView web = (WebView) page.getChildAt(0);
        assertEquals("http://127.0.0.1:1/app/home", shadowOf(web).getLastLoadedUrl());
        // not through the gateway: no cookies go with the page
        assertEquals("", shadowOf(web).getLastAdditionalHttpHeaders().get("Cookie"));
    }

    /** A page in the app's browser asks for HTTP credentials: the dialog names the host and realm that ask. */
    @Test
    public void inAppBrowserNamesTheHostAndRealmThatAskForCredentials() {
        Intent intent = WebViewActivity.getLaunchIntent(app, -1, "http://127.0.0.1:1/app/home", true,
                new AGAuthenticationInfo(), null);
        Activity screen = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView web = (WebView) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        List<String> answers = new ArrayList<>();
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                answers.add(username + "/" + password);
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };

        shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, handler, "intranet.example.test", "Staff");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        TextView caption = asked.findViewById(R.id.caption);
        assertEquals(app.getString(R.string.signInWebView) + " intranet.example.test \"Staff\"", caption.getText().toString());

        ((EditText) asked.findViewById(R.id.firstEditField)).setText("alice");
        ((EditText) asked.findViewById(R.id.secondEditField)).setText("secret");
        asked.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("alice/secret"), answers);
    }
}
