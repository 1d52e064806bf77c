package com.pelvaro.work.common.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;

import com.pelvaro.work.ServerType;
import com.pelvaro.work.activities.AllInOneActivity;
import com.pelvaro.work.activities.AuthControllerUIActivity;
import com.pelvaro.work.authmanager.MDMEnrollActivity;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.customviews.PasswordTextCustom;
import com.pelvaro.work.security.GenericSecretVault;
import com.tellelin.R;
import com.tellelin.enroll.EnrollUtil;
import com.tellelin.enroll.TermsAndConditionsWebView;
import com.tellelin.start.ProcessFolders;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.security.auth.x500.X500Principal;

import standin.auth.Certificates;

/**
 * U1: on first-time use the user types an e-mail address; discovery finds the domain's management
 * server, the app checks it over HTTPS (its CA in the device's CA store) and moves on to the
 * enrollment screen with the discovered server kept as the enrollment's server. A server whose key
 * is not the one the domain pins is refused.
 * A5: that enrollment screen asks for the password, checks it with the server, gets the device's
 * certificate over the command channel, shows the terms; accepted, and the device administrator
 * allowed, the device is enrolled and the home screen comes up.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstTimeEnrollmentTest extends EnrollmentScreens {

    @Test
    public void typedEmailIsDiscoveredCheckedOverHttpsAndLeadsToEnrollment() throws Exception {
        typeAddress("alice@example.com");
        Intent next = nextScreen();

        assertEquals(MDMEnrollActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(MDMEnrollActivity.KEY_AUTHENTICATION_INTENT_TO_ENROLL, false));
        String address = "https://127.0.0.1:" + server.getPort() + "/zdm";
        assertEquals(address, next.getStringExtra(MDMEnrollActivity.KEY_AUTHENTICATION_INTENT_URL));
        assertTrue(ftu.isFinishing());
        assertTrue(server.requests.contains("GET /zdm/cxf/public/getserverinfo"));
        SharedPreferences conn = app.getSharedPreferences(MDMEnrollActivity.PREFS_CONN, Context.MODE_PRIVATE);
        assertEquals("127.0.0.1", conn.getString(MDMEnrollActivity.KEY_AUTHENTICATION_INTENT_IP, null));
        assertEquals(server.getPort(), conn.getInt(MDMEnrollActivity.KEY_AUTHENTICATION_INTENT_PORT, 0));
        assertEquals("/zdm", conn.getString(MDMEnrollActivity.KEY_AUTHENTICATION_INTENT_PATH, null));
        assertTrue(conn.getBoolean(MDMEnrollActivity.KEY_AUTHENTICATION_INTENT_USE_PORT_SSL, false));
    }

    /**
     * The domain's devices pin another key for the server (its certificate changed since): the
     * check over HTTPS after discovery refuses the server, and the user is told.
     */
    @Test
    public void aDiscoveredServerWhoseKeyIsNotThePinnedOneIsRefused() throws Exception {
        KeyPair earlier = Certificates.keys();
        X500Principal name = new X500Principal("CN=127.0.0.1");
        X509Certificate pinned = Certificates.certificate(name, earlier.getPublic(), name, earlier.getPrivate(), 1, "127.0.0.1");
        ads.register("example.com", "127.0.0.1", server.getPort(), "zdm", true).pinnedCertificates.add(
                "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(pinned.getEncoded())
                        + "\n-----END CERTIFICATE-----\n");

        typeAddress("alice@example.com");
        Dialog told = null;
        for (int i = 0; i < 600 && told == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            told = ShadowDialog.getLatestDialog();
            Thread.sleep(100);
        }

        assertTrue(told != null && told.isShowing());
        String shown = texts(told.getWindow().getDecorView());
        assertTrue(shown, shown.contains(app.getString(R.string.titleSSLConnectionFailed) + "|"
                + app.getString(R.string.strCertificateMismatchError)));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(server.requests.contains("GET /zdm/cxf/public/getserverinfo"));
    }

    /** The password screen the enrollment screen asks for the password on. */
    private Activity passwordScreen() throws Exception {
        typeAddress("alice@example.com");
        assertTrue(show(nextScreen()) instanceof MDMEnrollActivity);
        Intent credentials = nextScreen();
        assertEquals(AuthControllerUIActivity.class.getName(), credentials.getComponent().getClassName());
        return show(credentials);
    }

    @Test
    public void aWrongPasswordIsRefusedAndAskedForAgain() throws Exception {
        Activity screen = passwordScreen();
        ((PasswordTextCustom) screen.findViewById(R.id.password)).setText("wrong");
        screen.findViewById(R.id.login).performClick();

        Intent again = nextScreen();
        assertTrue(show(again) instanceof AuthControllerUIActivity);
        assertEquals(app.getString(R.string.incorrect_credentials), again.getStringExtra("AuthControllerErrorString"));
        assertTrue(server.issued.isEmpty());
        assertFalse(WorkUtils.isMDMEnrolled(app));
    }

    @Test
    public void aServerOutOfReachWhenThePasswordIsCheckedIsToldAndThePasswordAskedForAgain() throws Exception {
        Activity screen = passwordScreen();
        server.close();
        ((PasswordTextCustom) screen.findViewById(R.id.password)).setText("secret");
        screen.findViewById(R.id.login).performClick();

        Intent again = nextScreen();
        assertTrue(show(again) instanceof AuthControllerUIActivity);
        assertEquals(app.getString(R.string.network_access_error), again.getStringExtra("AuthControllerErrorString"));
        assertEquals("alice@example.com", again.getStringExtra("AuthControllerRequestKnownUser"));
        assertFalse(WorkUtils.isMDMEnrolled(app));
    }

    /**
     * The user leaves the password screen with Back: first-time use starts over, the typed user is
     * forgotten, and the enrollment's sign-in, cancelled, ends without bringing the app down.
     */
    @Test
    public void leavingThePasswordScreenWithBackStartsFirstTimeUseOver() throws Exception {
        Activity screen = passwordScreen();
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            screen.onBackPressed();
            Intent next = nextScreen();
            assertEquals(FTUActivity.class.getName(), next.getComponent().getClassName());
            FutureTask<Void> ended = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(ended);
            ended.get(30, TimeUnit.SECONDS);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }

        assertEquals(Collections.emptyList(), crashes);
        assertNull(GenericSecretVault.getStringValue(app, "username"));
        assertTrue(server.issued.isEmpty());
        assertFalse(WorkUtils.isMDMEnrolled(app));
    }

    @Test
    public void enrollmentScreenEnrollsWithThePasswordAndTheAcceptedTerms() throws Exception {
        // the app fixes its terms folder once per process; each test has its own files folder
        ProcessFolders.ofThisTest(app, com.pelvaro.work.common.Constants.TermsConditionsPath, "TermsAndConditions");
        Activity screen = passwordScreen();
        deviceKeyStores();
        ((PasswordTextCustom) screen.findViewById(R.id.password)).setText("secret");
        screen.findViewById(R.id.login).performClick();

        Intent terms = nextScreen();
        assertEquals(TermsAndConditionsWebView.class.getName(), terms.getComponent().getClassName());
        assertEquals(1, server.issued.size());
        Intent next = acceptTermsAndAdministrator(terms);

        assertEquals(AllInOneActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(ServerType.MDM_TYPE.name(), next.getStringExtra("typeOfServerIntentKey"));
        show(next);
        assertEquals(java.util.Collections.singletonList("Accept"), server.termsAnswers);
        assertTrue(WorkUtils.isMDMEnrolled(app));
        assertTrue(EnrollUtil.getTANDCAcceptanceStatus(app));
    }
}
