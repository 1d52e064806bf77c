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
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvaro.work.authmanager.MDMEnrollActivity;
import com.pelvaro.work.certificatehandling.pinning.FirstSeenCertificatePinningManager;
import com.pelvaro.work.customviews.EditTextCustom;
import com.pelvaro.work.featureflag.FlagSchedulerUtils;
import com.pelvaro.work.security.SecretVaultUtil;
import com.tellelin.R;
import com.tellelin.autodiscovery.DiscoveryManager;
import com.tellelin.start.DeviceCaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;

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
 */
@RunWith(RobolectricTestRunner.class)
public class FirstTimeEnrollmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity ftu;
    private DeviceCaStore caStore;
    private DiscoveryServiceStandIn ads;
    private ManagementServerStandIn server;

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
    public void tearDown() {
        FirstSeenCertificatePinningManager.getInstance().setCertInfo(new HashMap<>());
        FirstSeenCertificatePinningManager.getInstance().clearAllPinnedCertificates();
        DiscoveryManager.setCertificatePinned(app, false);
        caStore.close();
        server.close();
        ads.close();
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

    /** The next screen the app starts, as the system gets it. */
    private Intent nextScreen() throws Exception {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the app did not move on");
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
}
