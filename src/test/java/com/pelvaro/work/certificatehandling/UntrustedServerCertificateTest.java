package com.pelvaro.work.certificatehandling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.TextView;


import com.pelvaro.work.MAM.MDXAgentImpl;
import com.pelvaro.work.activities.AuthControllerUIActivity;
import com.pelvaro.work.activities.OnlineSignInTest;
import com.pelvaro.work.authcontroller.AuthManagerSingleton;
import com.pelvaro.work.common.activities.FTUActivity;
import com.pelvaro.work.customviews.EditTextCustom;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Site;
import com.pelvaro.work.database.helpers.SiteHelper;
import com.pelvaro.work.deliveryservices.utilities.AGAuthenticationInfo;
import com.pelvaro.work.featureflag.FlagSchedulerUtils;
import com.pelvaro.work.http.HttpFactory;
import com.pelvaro.work.presenters.impl.AuthControllerPresenterImpl;
import com.pelvaro.work.webview.WebViewActivity;
import com.tellelin.R;
import com.tellelin.autodiscovery.DiscoveryManager;
import com.tellelin.monitor.Monitor;
import com.tellelin.start.AppHost;
import com.tellelin.start.DeviceCaStore;
import com.tellelin.start.DeviceVaults;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import standin.auth.Certificates;
import standin.auth.SignInStoreStandIn;
import standin.auth.UntrustedTlsServerStandIn;
import standin.mdm.DiscoveryServiceStandIn;
import standin.services.StoreServerStandIn;

/**
 * A6: a store whose certificate nobody trusts makes the app ask the user on first-time use, from the
 * app's start (its TLS SDK's providers first); "view cert" shows who the certificate was issued to;
 * accepted, the account is created without asking again; cancelled, nothing is kept. A store whose
 * certificate the device trusts becomes an account without asking.
 */
@RunWith(RobolectricTestRunner.class)
public class UntrustedServerCertificateTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Dialog> dialogs = new ArrayList<>();
    private DiscoveryServiceStandIn ads;

    private static FutureTask<String> fetch(String url) {
        FutureTask<String> get = new FutureTask<>(() -> {
            HttpClient client = HttpFactory.createHttpClientWhichAcceptsUserSelectedCerts(10000, null);
            return EntityUtils.toString(client.execute(new HttpGet(url)).getEntity());
        });
        new Thread(get).start();
        return get;
    }

    private static Dialog waitForDialog(Dialog before, FutureTask<?> job) throws Exception {
        for (int i = 0; i < 300 && !job.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != null && latest != before && latest.isShowing()) {
                return latest;
            }
            Thread.sleep(20);
        }
        return null;
    }

    /** Discovery knows no management server; the feature flags were fetched earlier. */
    @Before
    public void discovery() throws Exception {
        ads = new DiscoveryServiceStandIn();
        app.getSharedPreferences(DiscoveryManager.DISCOVERY_SERVER_PREFS, Context.MODE_PRIVATE).edit()
                .putString(DiscoveryManager.DISCOVERY_SERVER_KEY, ads.getAddress()).commit();
        FlagSchedulerUtils.setLastClientFlagRefreshTime("earlier");
    }

    /** The sign-in and the account (the database helper is the process's) outlive the test: sign out, remove it. */
    @After
    public void signOutAndRemoveTheAccount() {
        AuthManagerSingleton.get().logOff();
        AuthControllerPresenterImpl.cleanup();
        AndroidDatabaseHelper helper = AndroidDatabaseHelper.getHelper(app);
        Site account = SiteHelper.getDefaultAccount(helper);
        if (account != null) {
            SiteHelper.deleteProfile(helper, account.m_siteId);
        }
        ads.close();
    }

    /** The app as its launcher icon starts it; on first-time use the user types the store's address. */
    private void typeOnFirstTimeUse(String address) {
        Activity ftu = AppHost.launch();
        assertTrue(ftu + " " + AppHost.visibleTexts(ftu), ftu instanceof FTUActivity);
        ((EditTextCustom) ftu.findViewById(R.id.test)).setText(address);
        ftu.findViewById(R.id.next).performClick();
    }

    /**
     * Runs the app until the account is created, or (refused) until the task that asked the user has
     * ended: each new dialog goes to the user, who signs in as alice on the credential screen.
     * Returns the account.
     */
    private Site follow(boolean refused, Consumer<Dialog> user) throws Exception {
        AndroidDatabaseHelper helper = AndroidDatabaseHelper.getHelper(app);
        FutureTask<Void> settled = null;
        for (int i = 0; i < 600 && !(settled != null && settled.isDone()) && !SiteHelper.isAnyAccountConfigured(helper); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != null && latest.isShowing() && !dialogs.contains(latest)) {
                dialogs.add(latest);
                user.accept(latest);
                if (refused && settled == null) {
                    // the app's tasks run one after the other: this one runs once the task that asked has ended
                    settled = new FutureTask<>(() -> null);
                    AsyncTask.SERIAL_EXECUTOR.execute(settled);
                }
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && AuthControllerUIActivity.class.getName().equals(next.getComponent().getClassName())) {
                OnlineSignInTest.logOn(next, "alice", "secret");
            }
            Thread.sleep(50);
        }
        // none of this test's tasks may hold up a later test's
        FutureTask<Void> drained = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(drained);
        for (int i = 0; i < 300 && !drained.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        return SiteHelper.getDefaultAccount(helper);
    }

    private String message(Dialog dialog) {
        TextView msg = dialog.findViewById(R.id.msg);
        return msg == null ? null : msg.getText().toString();
    }

    @Test
    public void untrustedStoreIsAskedAboutOnceAndTheAcceptedAccountIsCreated() throws Exception {
        Object[] keyAndCert = UntrustedTlsServerStandIn.selfSigned();
        X509Certificate certificate = (X509Certificate) keyAndCert[1];
        try (SignInStoreStandIn store = new SignInStoreStandIn(
                UntrustedTlsServerStandIn.context((KeyPair) keyAndCert[0], certificate), "alice", "secret")) {
            // discovery says the store's certificate need not be strictly checked
            ads.register("example.com", "127.0.0.1", store.getPort(), "zdm", true).requireTrustedCA = false;
            typeOnFirstTimeUse(store.getAddress());

            List<String> shown = new ArrayList<>();
            Site account = follow(false, prompt -> {
                shown.add(message(prompt));
                prompt.findViewById(R.id.neutral_btn).performClick();
                Dialog info = ShadowDialog.getLatestDialog();
                shown.add(((TextView) info.findViewById(R.id.issuedTo_commonName)).getText() + ", "
                        + ((TextView) info.findViewById(R.id.issuedBy_organization)).getText());
                info.dismiss();
                prompt.findViewById(R.id.positive_btn).performClick();
            });

            assertEquals(Arrays.asList(app.getString(R.string.certNotTrustedDialogMessage), "localhost, Stand-in Server"), shown);
            assertNotNull("no account: " + store.requests, account);
            assertEquals(store.getAddress() + "/Citrix/Store/discovery", account.m_hostName);
            X509Certificate[] kept = CertificateSecretVaultHelper.getCertChainFromSecretVault();
            assertNotNull("the accepted certificate was not kept", kept);
            assertEquals(certificate, kept[0]);
        }
    }

    @Test
    public void storeWithATrustedCertificateBecomesAnAccountWithoutAsking() throws Exception {
        byte[][] ca = new byte[1][];
        try (SignInStoreStandIn store = new SignInStoreStandIn(StoreServerStandIn.loopbackTls(ca), "alice", "secret");
                DeviceCaStore device = DeviceCaStore.trust(ca[0])) {
            typeOnFirstTimeUse(store.getAddress());

            Site account = follow(false, dialog -> {
                throw new AssertionError("asked: " + message(dialog));
            });

            assertNotNull("no account: " + store.requests, account);
            assertEquals(store.getAddress() + "/Citrix/Store/discovery", account.m_hostName);
        }
    }

    /** Gives the same answer to the dialog each time the connection is tried again, until it ends refused. */
    private static void assertRefused(FutureTask<String> job, Dialog dialog, int button) throws Exception {
        while (dialog != null) {
            dialog.findViewById(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            dialog = waitForDialog(dialog, job);
        }
        try {
            job.get(20, TimeUnit.SECONDS);
            fail("the connection was not refused");
        } catch (ExecutionException expected) {
            // the handshake failed: the certificate was not trusted
        }
    }

    @Test
    public void strictCheckRefusesWithoutAskingAndCancelKeepsNothing() throws Exception {
        Object[] keyAndCert = UntrustedTlsServerStandIn.selfSigned();
        X509Certificate certificate = (X509Certificate) keyAndCert[1];
        try (SignInStoreStandIn store = new SignInStoreStandIn(
                UntrustedTlsServerStandIn.context((KeyPair) keyAndCert[0], certificate), "alice", "secret")) {
            AppHost.launch();
            // first-time use left the strict check on: the user is only told, and the connection refused
            FutureTask<String> strict = fetch(store.getAddress() + "/Citrix/Store/discovery");
            Dialog alert = waitForDialog(ShadowDialog.getLatestDialog(), strict);
            assertEquals(app.getString(R.string.certAcceptNotAllowedDialogMessage), message(alert));
            assertRefused(strict, alert, R.id.positive_btn);

            // accepting is allowed, but the user cancels on first-time use: refused, and nothing is kept
            ads.register("example.com", "127.0.0.1", store.getPort(), "zdm", true).requireTrustedCA = false;
            typeOnFirstTimeUse(store.getAddress());
            List<String> shown = new ArrayList<>();
            Site account = follow(true, dialog -> {
                shown.add(message(dialog));
                dialog.findViewById(R.id.negative_btn).performClick();
            });
            assertEquals(Collections.singletonList(app.getString(R.string.certNotTrustedDialogMessage)), shown);
            assertNull(account);
            assertFalse(AcceptUserSelectedCertsFtuTrustManager.getInstance().getUserAcceptedCertsCache()
                    .isCertChainPresent(new X509Certificate[] {certificate}));
            assertTrue(store.requests.isEmpty());
        }
    }

    /** Before the app has its context, a certificate nobody trusts is refused on first-time use. */
    @Test
    public void untrustedCertificateIsRefusedWhileTheAppHasNoContext() throws Exception {
        AcceptUserSelectedCertsFtuTrustManager trust = new AcceptUserSelectedCertsFtuTrustManager();
        X509Certificate certificate = Certificates.ca("CN=Store, O=Example Stores", Certificates.keys());
        Context monitorContext = ReflectionHelpers.getStaticField(Monitor.class, "mContext");
        Context agentContext = ReflectionHelpers.getStaticField(MDXAgentImpl.class, "mApplicationContext");
        ReflectionHelpers.setStaticField(Monitor.class, "mContext", null);
        ReflectionHelpers.setStaticField(MDXAgentImpl.class, "mApplicationContext", null);
        try {
            trust.checkServerTrusted(new X509Certificate[] {certificate}, "RSA");
            fail("the certificate was taken");
        } catch (CertificateException expected) {
            // the system check's failure
        } finally {
            ReflectionHelpers.setStaticField(Monitor.class, "mContext", monitorContext);
            ReflectionHelpers.setStaticField(MDXAgentImpl.class, "mApplicationContext", agentContext);
        }
    }

    /**
     * A web page in the app's browser whose certificate nobody trusts: "view cert" shows the
     * certificate's fields in the certificate view; accepted, the page loads and is not asked about again.
     */
    @Test
    public void webPageCertificateIsShownWithItsFieldsAndAnAcceptedOneIsNotAskedAgain() throws Exception {
        DeviceVaults.setUp(app);
        DiscoveryManager.setCheckServerCert(app, false);
        Intent intent = WebViewActivity.getLaunchIntent(app, -1, "https://127.0.0.1:1/app/home", true,
                new AGAuthenticationInfo(), null);
        Activity screen = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView web = (WebView) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        X509Certificate certificate = Certificates.ca("CN=Page Server, O=Example Pages", Certificates.keys());
        SslError error = new SslError(SslError.SSL_UNTRUSTED, new SslCertificate(certificate), "https://127.0.0.1:1/app/home");
        final List<String> answers = new ArrayList<>();
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.add("proceed");
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
        try {
            shadowOf(web).getWebViewClient().onReceivedSslError(web, handler, error);
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog view = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Page Server", ((TextView) view.findViewById(R.id.to_common)).getText().toString());
            assertEquals("Example Pages", ((TextView) view.findViewById(R.id.by_org)).getText().toString());
            assertEquals(app.getString(R.string.ssl_untrusted), ((TextView) view.findViewById(R.id.warning)).getText().toString());
            byte[] sha256 = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
            assertTrue(((TextView) view.findViewById(R.id.sha256_fingerprint)).getText().toString()
                    .startsWith(String.format("%02X:%02X", sha256[0], sha256[1])));
            assertTrue(answers.isEmpty());

            // back to the warning, where the user accepts
            view.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
            shadowOf(web).getWebViewClient().onReceivedSslError(web, handler, error);

            assertEquals(Arrays.asList("proceed", "proceed"), answers);
            assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            // the accepted page certificates are kept for the process
            ReflectionHelpers.setStaticField(SSLCertificateManager.class, "m_instance", null);
        }
    }
}
