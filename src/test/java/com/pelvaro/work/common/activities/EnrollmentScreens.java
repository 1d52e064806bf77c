package com.pelvaro.work.common.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Button;

import com.pelvaro.work.EMM.DefaultProvider;
import com.pelvaro.work.activities.AllInOneActivity;
import com.pelvaro.work.activities.AuthControllerUIActivity;
import com.pelvaro.work.certificatehandling.pinning.FirstSeenCertificatePinningManager;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.customviews.EditTextCustom;
import com.pelvaro.work.featureflag.FlagSchedulerUtils;
import com.pelvaro.work.security.SecretVaultUtil;
import com.tellelin.R;
import com.tellelin.autodiscovery.DiscoveryManager;
import com.tellelin.communication.KernelService;
import com.tellelin.start.DeviceCaStore;
import com.tellelin.start.HostKeyStores;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import standin.mdm.DiscoveryServiceStandIn;
import standin.mdm.ManagementServerStandIn;
import standin.services.StoreServerStandIn;

/**
 * The enrollment screens' shared set-up and tear-down: a management server (HTTPS, its CA in the device's CA
 * store) that discovery gives for example.com, the screens the app starts shown as the system shows them, and,
 * after each test, the app's tasks drained, its screens closed, an enrolled device wiped as the app wipes it
 * and the agent stopped.
 */
public abstract class EnrollmentScreens {

    protected final Application app = RuntimeEnvironment.getApplication();
    protected Activity ftu;
    protected DeviceCaStore caStore;
    private HostKeyStores keyStores;
    protected DiscoveryServiceStandIn ads;
    protected ManagementServerStandIn server;
    protected ServiceController<KernelService> kernel;
    protected final List<ActivityController<? extends Activity>> shown = new ArrayList<>();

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
        if (kernel != null) {
            // the agent stops as the app stops it (before the wipe, while the device is administered
            // and takes the request); a later test starts from a fresh process, with no channel
            Thread communication = ReflectionHelpers.getField(kernel.get(), "communicationThread");
            kernel.withIntent(new Intent().putExtra("down", true)).startCommand(0, 99);
            if (communication != null) {
                communication.join(30000);
            }
        }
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
        KernelService.shtp = null;
        if (keyStores != null) {
            keyStores.restore();
        }
        caStore.close();
        server.close();
        ads.close();
        assertTrue("an enrollment task still waits", idle);
    }

    /**
     * The device's default key store type (BKS), for a device certificate the agent keeps; set once the
     * host's TLS is in use (its first handshake initializes the host's TLS classes).
     */
    protected void deviceKeyStores() {
        keyStores = HostKeyStores.useDeviceKeyStoreType();
    }

    /** The launcher set up the vaults; the user allowed what the app asks for. */
    protected void allowed() {
        SecretVaultUtil.checkAndPerformSecretVaultUpgrade(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The user allows what the app asks for and types the address on first-time use. */
    protected void typeAddress(String address) throws Exception {
        allowed();
        ftu = Robolectric.buildActivity(FTUActivity.class, new Intent(app, FTUActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ((EditTextCustom) ftu.findViewById(R.id.test)).setText(address);
        ftu.findViewById(R.id.next).performClick();
    }

    /** The texts a view shows, in order, each followed by "|". */
    protected static String texts(View view) {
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
    protected Intent nextScreen() throws Exception {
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
    protected Activity show(Intent intent) throws Exception {
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
        shown.add(controller);
        return controller.get();
    }

    /** The button under the view that shows the text. */
    protected static Button button(View view, String text) {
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

    /**
     * The terms the enrollment shows are accepted, the user allows the device administrator the app asks
     * the system for; returns the home screen's intent, once the screens before it have come up.
     */
    protected Intent acceptTermsAndAdministrator(Intent terms) throws Exception {
        Activity screen = show(terms);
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
        return next;
    }
}
