package com.pelvaro.work.common.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Button;

import com.pelvaro.work.EMM.DefaultProvider;
import com.pelvaro.work.ServerType;
import com.pelvaro.work.activities.AllInOneActivity;
import com.pelvaro.work.activities.AuthControllerUIActivity;
import com.pelvaro.work.authmanager.MDMEnrollActivity;
import com.pelvaro.work.certificatehandling.pinning.FirstSeenCertificatePinningManager;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.customviews.EditTextCustom;
import com.pelvaro.work.customviews.PasswordTextCustom;
import com.pelvaro.work.featureflag.FlagSchedulerUtils;
import com.pelvaro.work.security.SecretVaultUtil;
import com.tellelin.R;
import com.tellelin.autodiscovery.DiscoveryManager;
import com.tellelin.communication.KernelService;
import com.tellelin.enroll.EnrollUtil;
import com.tellelin.enroll.TermsAndConditionsWebView;
import com.tellelin.start.DeviceCaStore;
import com.tellelin.start.ProcessFolders;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import javax.security.auth.x500.X500Principal;

import standin.auth.Certificates;
import standin.mdm.DiscoveryServiceStandIn;
import standin.mdm.ManagementServerStandIn;
import standin.services.StoreServerStandIn;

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
public class FirstTimeEnrollmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity ftu;
    private DeviceCaStore caStore;
    private DiscoveryServiceStandIn ads;
    private ManagementServerStandIn server;
    private ServiceController<KernelService> kernel;
    private final List<ActivityController<? extends Activity>> shown = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        byte[][] ca = new byte[1][];
        server = new ManagementServerStandIn(0, StoreServerStandIn.loopbackTls(ca), "zdm", "alice@example.com", "secret");
        ads = new DiscoveryServiceStandIn();
        ads.register("example.com", "127.0.0.1", server.getPort(), "zdm", true);
        app.getSharedPreferences(DiscoveryManager.DISCOVERY_SERVER_PREFS, Context.MODE_PRIVATE).edit()
                .putString(DiscoveryManager.DISCOVERY_SERVER_KEY, ads.getAddress()).commit();
        caStore = DeviceCaStore.trust(ca[0]);
        // the feature flags were fetched earlier: no lookup of the flag service's fixed host
        FlagSchedulerUtils.setLastClientFlagRefreshTime("earlier");
    }

    @After
    public void tearDown() throws Exception {
        FirstSeenCertificatePinningManager.getInstance().setCertInfo(new HashMap<>());
        FirstSeenCertificatePinningManager.getInstance().clearAllPinnedCertificates();
        DiscoveryManager.setCertificatePinned(app, false);
        // the app's tasks run one after the other: none of this test's may hold up a later test's.
        // The screens the app started come up; then the home screen clears the task: the screens
        // under it close, and a credential screen that closes unanswered cancels the sign-in its
        // enrollment task waits for
        FutureTask<Void> drained = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(drained);
        for (int round = 0; round < 3; round++) {
            for (int i = 0; i < 100 && !drained.isDone(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
            }
            if (drained.isDone()) {
                break;
            }
            for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (started.getComponent() != null) {
                    show(started);
                }
            }
            // before first-time use is complete, the user leaves a sign-in screen left open with Back
            for (ActivityController<? extends Activity> screen : shown) {
                if (screen.get() instanceof AuthControllerUIActivity && !screen.get().isFinishing()) {
                    screen.get().onBackPressed();
                }
            }
            for (int i = shown.size() - 1; i >= 0; i--) {
                shown.remove(i).pause().stop().destroy();
            }
        }
        boolean idle = drained.isDone();
        if (WorkUtils.isMDMEnrolled(app)) {
            // the device leaves the server as the app makes it leave on the device's own word (a
            // refused administrator): the selective wipe, whose last steps, the administrator
            // removed and the agent stopped, run on a thread of their own
            DefaultProvider.getInstance().selectiveWipe(KernelService.shtp, app, true);
            for (int i = 0; i < 300 && DefaultProvider.getInstance().isSelectiveWipeBeingPerformed(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
            }
        }
        if (kernel != null) {
            // the agent stops as the app stops it; a later test starts from a fresh process, with no channel
            Thread communication = ReflectionHelpers.getField(kernel.get(), "communicationThread");
            kernel.withIntent(new Intent().putExtra("down", true)).startCommand(0, 99);
            if (communication != null) {
                communication.join(30000);
            }
            KernelService.shtp = null;
        }
        caStore.close();
        server.close();
        ads.close();
        assertTrue("an enrollment task still waits", idle);
    }

    /** The user allows what the app asks for and types the address on first-time use. */
    private void typeAddress(String address) throws Exception {
        // the launcher set up the vaults
        SecretVaultUtil.checkAndPerformSecretVaultUpgrade(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ftu = Robolectric.buildActivity(FTUActivity.class, new Intent(app, FTUActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ((EditTextCustom) ftu.findViewById(R.id.test)).setText(address);
        ftu.findViewById(R.id.next).performClick();
    }

    /** The texts a view shows, in order, each followed by "|". */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    /** The next screen the app starts, as the system gets it; the services it starts meanwhile are started. */
    private Intent nextScreen() throws Exception {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                assertEquals(KernelService.class.getName(), service.getComponent().getClassName());
                kernel = (kernel != null) ? kernel : Robolectric.buildService(KernelService.class, service).create();
                kernel.withIntent(service).startCommand(0, i);
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the app did not move on");
    }

    @SuppressWarnings("unchecked")
    private Activity show(Intent intent) throws Exception {
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
        shown.add(controller);
        return controller.get();
    }

    /** The button under the view that shows the text. */
    private static Button button(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = button(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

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

    @Test
    public void enrollmentScreenEnrollsWithThePasswordAndTheAcceptedTerms() throws Exception {
        // the app fixes its terms folder once per process; each test has its own files folder
        ProcessFolders.ofThisTest(app, com.pelvaro.work.common.Constants.TermsConditionsPath, "TermsAndConditions");
        Activity screen = passwordScreen();
        ((PasswordTextCustom) screen.findViewById(R.id.password)).setText("secret");
        screen.findViewById(R.id.login).performClick();

        Intent terms = nextScreen();
        assertEquals(TermsAndConditionsWebView.class.getName(), terms.getComponent().getClassName());
        assertEquals(1, server.issued.size());
        screen = show(terms);
        button(screen.getWindow().getDecorView(), screen.getString(R.string.terms_accept)).performClick();

        // the app asks the system to make it device administrator; the user allows
        Intent controller = nextScreen();
        screen = show(controller);
        Intent askAdmin = nextScreen();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, askAdmin.getAction());
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(askAdmin.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        shadowOf(screen).receiveResult(askAdmin, Activity.RESULT_OK, null);
        Intent next = nextScreen();
        for (int i = 0; i < 5 && !AllInOneActivity.class.getName().equals(next.getComponent().getClassName()); i++) {
            show(next);
            next = nextScreen();
        }

        assertEquals(AllInOneActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(ServerType.MDM_TYPE.name(), next.getStringExtra("typeOfServerIntentKey"));
        show(next);
        assertEquals(java.util.Collections.singletonList("Accept"), server.termsAnswers);
        assertTrue(WorkUtils.isMDMEnrolled(app));
        assertTrue(EnrollUtil.getTANDCAcceptanceStatus(app));
    }
}
