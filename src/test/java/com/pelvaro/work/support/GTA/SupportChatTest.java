/*
 * Builds a store account row and its services row in the app database, opens the help preference
 * screen for that account through PreferenceHolderActivity, and clicks the entries the services
 * row enables. The chat test points the chat-site preference at a local site and follows the
 * started intent into the chat activity. Because the test web view does not fetch pages, the test
 * loads the portal itself and then waits for a ZIP of the logs to reach the site. The help-desk
 * tests read the mail intent wrapped in the intent each click starts. Every test deletes its
 * profile in finally.
 */
package com.pelvaro.work.support.GTA;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.pelvaro.work.ServerType;
import com.pelvaro.work.activities.PreferenceHolderActivity;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Site;
import com.pelvaro.work.database.Dao.SiteServices;
import com.pelvaro.work.database.helpers.AccountServicesHelper;
import com.pelvaro.work.database.helpers.SiteHelper;
import com.tellelin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import standin.auth.ChatSiteStandIn;

/**
 * U8: the help screen of a store account offers what the store's services name: the support chat
 * (opened for the account's chat token and the user's e-mail, the chat screen loading the support
 * portal for them and uploading the logs to the chat once it is up) and the help desk (its only
 * e-mail at once, or its screen listing phone and e-mail); "send feedback" composes the feedback
 * mail.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportChatTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void chatOpensTheSupportPortalForTheAccountsTokenAndUserAndUploadsTheLogs() throws Exception {
        // The account has a chat token and a user e-mail but no help-desk e-mail.
        int profileId = account("chat-7f21", null, "alice@example.test");
        try (ChatSiteStandIn site = new ChatSiteStandIn(0)) {
            // The chat activity takes its base address from this preference, so setting it before
            // help opens sends the chat to the local site.
            app.getSharedPreferences(GTAHelper.CHAT_SITE_PREFS, Context.MODE_PRIVATE).edit()
                    .putString(GTAHelper.CHAT_SITE_KEY, site.baseUrl()).commit();
            PreferenceHolderActivity help = openHelp(profileId);
            Preference chat = fragment(help).findPreference("GotoAssistkey");
            assertNotNull(chat);
            // Clicking chat makes the help activity start the chat activity; nextStarted polls
            // until that intent appears.
            chat.performClick();
            Intent open = nextStarted(help);
            assertNotNull("the chat was not opened", open);
            assertEquals(GTAChatActivity.class.getName(), open.getComponent().getClassName());

            Activity screen = Robolectric.buildActivity(GTAChatActivity.class, open).setup().get();
            WebView web = screen.findViewById(R.id.tablet_gta_chat_webview);
            // The loaded URL is checked in two parts: scheme, encoded authority and path against
            // the portal address, and the query parameters one by one, so their order does not
            // matter.
            String address = shadowOf(web).getLastLoadedUrl();
            Uri page = Uri.parse(address);
            assertEquals(site.baseUrl() + "/app_instance/support_center/portal", page.getScheme() + "://"
                    + page.getEncodedAuthority() + page.getPath());
            assertEquals("alice@example.test", page.getQueryParameter("email"));
            assertEquals("chat-7f21", page.getQueryParameter("ptoken"));

            // the web view loads the portal (the host's web view does not go out): its cookie is kept
            HttpURLConnection portal = (HttpURLConnection) new URL(address).openConnection();
            assertEquals(200, portal.getResponseCode());
            // Stores the portal's Set-Cookie for the page address before onPageFinished is invoked
            // by hand, as a real page load would leave it.
            CookieManager.getInstance().setCookie(address, portal.getHeaderField("Set-Cookie"));
            shadowOf(web).getWebViewClient().onPageFinished(web, address);

            // once the page is up, the logs go to the chat session
            for (int i = 0; i < 200 && !site.uploads.containsKey("alice@example.test"); i++) {
                // Runs at most 200 rounds of 50 ms looper time plus a 30 ms sleep until the site
                // holds an upload keyed by the user's e-mail.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(30);
            }
            byte[] logs = site.uploads.get("alice@example.test");
            assertNotNull("no logs were uploaded: " + site.requests, logs);
            // A ZIP archive starts with the bytes P and K. ISO-8859-1 maps each byte to one char,
            // so the first two bytes read back as "PK".
            assertEquals("PK", new String(logs, 0, 2, StandardCharsets.ISO_8859_1));
        } finally {
            // Runs even if the site or an assertion fails, so the profile row does not carry into
            // other tests.
            drop(profileId);
        }
    }

    @Test
    public void helpDeskWithOnlyAnEmailComposesToItAndFeedbackGoesToTheFeedbackAddress() throws Exception {
        // The account has no chat token; it has a help-desk e-mail and a user e-mail.
        int profileId = account(null, "desk@example.test", "alice@example.test");
        try {
            PreferenceHolderActivity help = openHelp(profileId);
            PreferenceFragmentCompat prefs = fragment(help);
            // no chat token: the chat entry goes
            assertEquals(null, prefs.findPreference("GotoAssistkey"));
            // Without a chat token the chat entry is removed, so findPreference returned null; the
            // desk entry shows its e-mail as its summary.
            Preference desk = prefs.findPreference("ITHelpDeskkey");
            assertEquals("desk@example.test", String.valueOf(desk.getSummary()));

            // With only an e-mail, the click goes straight to mail. The started intent wraps the
            // mail intent in EXTRA_INTENT, and that intent has the desk address as its single
            // recipient.
            desk.performClick();
            Intent mail = shadowOf(help).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertArrayEquals(new String[] {"desk@example.test"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

            // Feedback goes to a fixed feedback address, with the English subject string.
            prefs.findPreference("SendFeedbackKey").performClick();
            Intent feedback = shadowOf(help).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertArrayEquals(new String[] {"feedback@mail.example"}, feedback.getStringArrayExtra(Intent.EXTRA_EMAIL));
            assertEquals(app.getString(R.string.sendFeedbackSubject_en), feedback.getStringExtra(Intent.EXTRA_SUBJECT));
        } finally {
            drop(profileId);
        }
    }

    @Test
    public void helpDeskWithPhoneAndEmailOpensItsScreenListingBoth() throws Exception {
        int profileId = account(null, "desk@example.test", "alice@example.test");
        try {
            // Adds a phone number to the existing services row. With both phone and e-mail,
            // clicking the desk entry opens a desk screen instead of mail.
            SiteServices services = AccountServicesHelper.getAccountServices(AndroidDatabaseHelper.getHelper(app), profileId);
            services.m_supportPhone = "+15550100";
            services.update();
            PreferenceHolderActivity help = openHelp(profileId);
            fragment(help).findPreference("ITHelpDeskkey").performClick();
            // Gives the fragment change about 3 s of looper time before the container is read
            // again.
            for (int i = 0; i < 60; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(20);
            }
            PreferenceFragmentCompat desk = fragment(help);
            // The container now holds a preference screen keyed by the desk key, listing phone and
            // e-mail; tapping the e-mail composes mail just as in the e-mail-only case.
            assertEquals("ITHelpDeskkey", desk.getPreferenceScreen().getKey());
            assertEquals("+15550100", String.valueOf(desk.findPreference("ITHelpDeskPhonekey").getSummary()));
            assertEquals("desk@example.test", String.valueOf(desk.findPreference("ITHelpDeskEmailkey").getSummary()));

            desk.findPreference("ITHelpDeskEmailkey").performClick();
            Intent mail = shadowOf(help).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertArrayEquals(new String[] {"desk@example.test"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        } finally {
            drop(profileId);
        }
    }

    /** A store account whose services name the chat token and the help desk's e-mail; the user's e-mail is known. */
    private int account(String chatToken, String deskEmail, String userEmail) throws Exception {
        AndroidDatabaseHelper helper = AndroidDatabaseHelper.getHelper(app);
        Site site = new Site(helper);
        site.m_siteName = "Store";
        site.m_hostName = "http://127.0.0.1:1/Citrix/Roaming/Accounts";
        site.m_userEmail = userEmail;
        // create returns the new row id, which becomes the profile id used for the services row.
        int profileId = (int) site.create();
        SiteServices services = AccountServicesHelper.getAccountServices(helper, profileId);
        // The services row is created first and then filled in and updated, so a null chat token
        // or desk e-mail is stored as null.
        services.create();
        services.m_GTAChatToken = chatToken;
        services.m_supportEmail = deskEmail;
        services.update();
        return profileId;
    }

    private void drop(int profileId) throws Exception {
        // Deletes the profile by its row id through the site helper.
        SiteHelper.deleteProfile(AndroidDatabaseHelper.getHelper(app), profileId);
    }

    /** Help as the settings drawer opens it; waits for the support details the screen looks up. */
    private PreferenceHolderActivity openHelp(int profileId) throws Exception {
        // The extras give the account row id, the MAM server type, and R.id.help, which selects
        // the help fragment.
        Intent intent = new Intent(app, PreferenceHolderActivity.class)
                .putExtra("accountDBRowIdIntentKey", profileId)
                .putExtra("typeOfServerIntentKey", ServerType.MAM_TYPE)
                .putExtra("preferenceActivityFragementKey", R.id.help);
        PreferenceHolderActivity screen = Robolectric.buildActivity(PreferenceHolderActivity.class, intent).setup().get();
        // About 3 s of looper time with short sleeps lets the support-detail lookup finish before
        // the fragment is checked.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof PreferenceFragmentCompat);
        return screen;
    }

    /**
     * Returns whichever fragment the container holds now; both the help screen and the desk screen
     * are preference fragments.
     */
    private static PreferenceFragmentCompat fragment(PreferenceHolderActivity screen) {
        return (PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Polls for at most 100 rounds and returns null instead of failing, so the caller reports its
     * own message.
     */
    private static Intent nextStarted(Activity screen) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(20);
        }
        return null;
    }
}
