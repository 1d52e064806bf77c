/*
 * Runs real HTTPS requests on background threads against an UntrustedTlsServerStandIn while the
 * test thread pumps the main looper, so the certificate dialogs a connection raises can be found
 * and clicked. fetch starts each request, waitForDialog polls for a newly shown dialog, and
 * assertRefused keeps answering until the request fails. The first two tests cover
 * accept-and-remember, the strict refusal and a cancel. The third calls the web view client's SSL
 * error callback directly, with a generated certificate and a handler that only records its
 * answers.
 */
package com.pelvaro.work.certificatehandling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelvaro.work.common.activities.FTUActivity;
import com.pelvaro.work.deliveryservices.utilities.AGAuthenticationInfo;
import com.pelvaro.work.http.HttpFactory;
import com.pelvaro.work.webview.WebViewActivity;
import com.tellelin.R;
import com.tellelin.autodiscovery.DiscoveryManager;
import com.tellelin.start.DeviceVaults;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import standin.auth.Certificates;
import standin.auth.UntrustedTlsServerStandIn;

/**
 * A6: a server whose certificate nobody trusts makes the app ask the user on the visible screen;
 * "view cert" shows who the certificate was issued to; once accepted, the next connection passes
 * without asking.
 */
@RunWith(RobolectricTestRunner.class)
public class UntrustedServerCertificateTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The request runs on its own thread because the test thread has to keep pumping the main
     * looper for the dialog to appear and be answered. The caller reads the result through the
     * returned task.
     */
    private static FutureTask<String> fetch(String url) {
        FutureTask<String> get = new FutureTask<>(() -> {
            // A new client is built for each request, so nothing held in a client carries over
            // from one fetch to the next. Only what the app kept can.
            HttpClient client = HttpFactory.createHttpClientWhichAcceptsUserSelectedCerts(10000, null);
            return EntityUtils.toString(client.execute(new HttpGet(url)).getEntity());
        });
        new Thread(get).start();
        return get;
    }

    /**
     * Returns the first dialog that appeared after before, or null if the job finished or the
     * rounds ran out without one.
     */
    private static Dialog waitForDialog(Dialog before, FutureTask<?> job) throws Exception {
        // At most 300 rounds, each advancing the looper's clock 50 ms and sleeping 20 ms. That is
        // about 15 s of looper time and 6 s of real sleep, and the loop stops early once the job
        // is done.
        for (int i = 0; i < 300 && !job.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Dialog latest = ShadowDialog.getLatestDialog();
            // A dialog counts only if it is a different object from before and is showing, so an
            // older dialog that is still the latest is not taken for a new prompt.
            if (latest != null && latest != before && latest.isShowing()) {
                return latest;
            }
            Thread.sleep(20);
        }
        return null;
    }

    @Test
    public void untrustedServerIsAskedAboutOnceAndAcceptedCertificateIsKept() throws Exception {
        // the launcher sets up the secret vaults before first-time use starts
        DeviceVaults.setUp(app);
        // First-time use is put on screen so the prompt has a visible activity to appear over.
        Robolectric.buildActivity(FTUActivity.class, new Intent(app, FTUActivity.class)).setup();
        // Lets the activity's posted startup work run before the baseline dialog is captured.
        shadowOf(Looper.getMainLooper()).idle();
        // discovery said the server's certificate need not be strictly checked
        DiscoveryManager.setCheckServerCert(app, false);
        // Whatever dialog first-time use itself showed becomes the baseline that waitForDialog
        // skips.
        Dialog before = ShadowDialog.getLatestDialog();

        // try-with-resources closes the server even when an assertion fails.
        try (UntrustedTlsServerStandIn server = new UntrustedTlsServerStandIn(0)) {
            FutureTask<String> first = fetch(server.baseUrl() + "/first");
            Dialog prompt = waitForDialog(before, first);
            assertNotNull("no certificate prompt was shown", prompt);
            assertEquals(app.getString(R.string.certNotTrustedDialogMessage),
                    ((TextView) prompt.findViewById(R.id.msg)).getText().toString());

            // The neutral button opens the certificate details without answering the prompt, so
            // the first request keeps waiting.
            prompt.findViewById(R.id.neutral_btn).performClick();
            Dialog info = ShadowDialog.getLatestDialog();
            // The details come from the server's certificate: its common name and its issuer's
            // organization.
            assertEquals("localhost", ((TextView) info.findViewById(R.id.issuedTo_commonName)).getText().toString());
            assertEquals("Stand-in Server", ((TextView) info.findViewById(R.id.issuedBy_organization)).getText().toString());
            // Only the details dialog is closed; the prompt underneath stays open to be accepted.
            info.dismiss();

            // Accepting releases the waiting request, and idling runs the click's posted handling
            // before the result is awaited.
            prompt.findViewById(R.id.positive_btn).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("served /first", first.get(20, TimeUnit.SECONDS));
            // The accepted chain is read back from the secret vault, and its first entry must
            // equal the server's own certificate.
            X509Certificate[] kept = CertificateSecretVaultHelper.getCertChainFromSecretVault();
            assertNotNull("the accepted certificate was not kept", kept);
            assertEquals(server.certificate, kept[0]);

            // The latest dialog so far is the new baseline: any newer one during the second fetch
            // would mean the user was asked again.
            Dialog last = ShadowDialog.getLatestDialog();
            FutureTask<String> second = fetch(server.baseUrl() + "/second");
            // null means the second request finished with no new dialog.
            assertEquals(null, waitForDialog(last, second));
            assertEquals("served /second", second.get(20, TimeUnit.SECONDS));
            // The latest dialog is still the same object, and the server's log shows the second
            // request really reached it.
            assertSame(last, ShadowDialog.getLatestDialog());
            assertTrue(server.requests.contains("GET /second"));
        }
    }

    /** Gives the same answer to the dialog each time the connection is tried again, until it ends refused. */
    private static void assertRefused(FutureTask<String> job, Dialog dialog, int button) throws Exception {
        // Each click may be followed by another dialog for a retried connection. The loop ends
        // when waitForDialog sees the job finish or no new dialog appear; a null dialog on entry
        // clicks nothing.
        while (dialog != null) {
            dialog.findViewById(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            dialog = waitForDialog(dialog, job);
        }
        try {
            // The job must end in ExecutionException. A normal return reaches fail, and a timeout
            // escapes as TimeoutException, which fails the test too.
            job.get(20, TimeUnit.SECONDS);
            fail("the connection was not refused");
        } catch (ExecutionException expected) {
            // the handshake failed: the certificate was not trusted
        }
    }

    @Test
    public void strictCheckRefusesWithoutAskingAndCancelKeepsNothing() throws Exception {
        Robolectric.buildActivity(FTUActivity.class, new Intent(app, FTUActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog before = ShadowDialog.getLatestDialog();

        try (UntrustedTlsServerStandIn server = new UntrustedTlsServerStandIn(0)) {
            // first-time use left the strict check on: the user is only told, and the connection refused
            FutureTask<String> strict = fetch(server.baseUrl() + "/strict");
            // Found by the same polling as a prompt, but this dialog only informs: its text is the
            // not-allowed message.
            Dialog alert = waitForDialog(before, strict);
            assertEquals(app.getString(R.string.certAcceptNotAllowedDialogMessage),
                    ((TextView) alert.findViewById(R.id.msg)).getText().toString());
            // The positive button is pressed only as an acknowledgement; the request must still
            // fail.
            assertRefused(strict, alert, R.id.positive_btn);

            // accepting is allowed, but the user cancels: refused, and the certificate is not kept
            DiscoveryManager.setCheckServerCert(app, false);
            FutureTask<String> cancelled = fetch(server.baseUrl() + "/cancelled");
            // The baseline is the dialog that is latest right now, the strict alert, so that alert
            // is not taken for the new prompt.
            Dialog prompt = waitForDialog(ShadowDialog.getLatestDialog(), cancelled);
            assertEquals(app.getString(R.string.certNotTrustedDialogMessage),
                    ((TextView) prompt.findViewById(R.id.msg)).getText().toString());
            assertRefused(cancelled, prompt, R.id.negative_btn);
            // Asks the user-accepted cache directly, with a one-element chain holding the server's
            // certificate; after the cancel it must be absent.
            assertFalse(AcceptUserSelectedCertsFtuTrustManager.getInstance().getUserAcceptedCertsCache()
                    .isCertChainPresent(new X509Certificate[] {server.certificate}));
            // An empty log shows that neither refused connection got a request through to the
            // server.
            assertTrue(server.requests.isEmpty());
        }
    }

    /**
     * A web page in the app's browser whose certificate nobody trusts: "view cert" shows the
     * certificate's fields in the certificate view; accepted, the page loads and is not asked about again.
     */
    @Test
    public void webPageCertificateIsShownWithItsFieldsAndAnAcceptedOneIsNotAskedAgain() throws Exception {
        // Vault setup and relaxed checking as in the first test, so the warning offers an accept
        // choice.
        DeviceVaults.setUp(app);
        DiscoveryManager.setCheckServerCert(app, false);
        // The URL only fills the launch intent; the SSL error below names the same URL.
        Intent intent = WebViewActivity.getLaunchIntent(app, -1, "https://127.0.0.1:1/app/home", true,
                new AGAuthenticationInfo(), null);
        Activity screen = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // Reaches the WebView as the first child of the content view's first child, so this line
        // depends on that layout nesting.
        WebView web = (WebView) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // A certificate with a fresh key that nothing trusts; its CN and O are what the
        // certificate view should show.
        X509Certificate certificate = Certificates.ca("CN=Page Server, O=Example Pages", Certificates.keys());
        SslError error = new SslError(SslError.SSL_UNTRUSTED, new SslCertificate(certificate), "https://127.0.0.1:1/app/home");
        final List<String> answers = new ArrayList<>();
        // Records each answer instead of acting on it, so the test can see how the client resolved
        // every error.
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
        // The finally clears the manager's private static m_instance by reflection even when an
        // assertion fails, so the next use builds a fresh manager.
        try {
            // Calls the client's handler directly, as the WebView would on a TLS error; this shows
            // the warning dialog.
            shadowOf(web).getWebViewClient().onReceivedSslError(web, handler, error);
            // Neutral opens the certificate view; the handler is given no answer yet.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog view = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Page Server", ((TextView) view.findViewById(R.id.to_common)).getText().toString());
            assertEquals("Example Pages", ((TextView) view.findViewById(R.id.by_org)).getText().toString());
            assertEquals(app.getString(R.string.ssl_untrusted), ((TextView) view.findViewById(R.id.warning)).getText().toString());
            // Only the first two bytes of the SHA-256 fingerprint are checked, formatted as
            // upper-case hex pairs joined by a colon. For example, bytes 0x0a and 0xff give 0A:FF.
            byte[] sha256 = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
            assertTrue(((TextView) view.findViewById(R.id.sha256_fingerprint)).getText().toString()
                    .startsWith(String.format("%02X:%02X", sha256[0], sha256[1])));
            // Viewing the certificate must not have answered the handler.
            assertTrue(answers.isEmpty());

            // back to the warning, where the user accepts
            view.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The warning's positive button accepts, which calls proceed for the first error.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
            // The same error again: with the certificate accepted, it is expected to proceed
            // straight away.
            shadowOf(web).getWebViewClient().onReceivedSslError(web, handler, error);

            // Two proceeds and no cancel, with the latest dialog unchanged, show the second error
            // raised no prompt.
            assertEquals(Arrays.asList("proceed", "proceed"), answers);
            assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            // the accepted page certificates are kept for the process
            ReflectionHelpers.setStaticField(SSLCertificateManager.class, "m_instance", null);
        }
    }
}
