package com.pelvaro.work.common.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.pelvaro.work.Constants;
import com.pelvaro.work.activities.AllInOneActivity;
import com.pelvaro.work.activities.AuthControllerUIActivity;
import com.pelvaro.work.activities.OnlineSignInTest;
import com.pelvaro.work.authcontroller.AuthManagerSingleton;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Site;
import com.pelvaro.work.database.helpers.SiteHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.auth.SignInStoreStandIn;

/**
 * Enrollment hands the discovered store to the add-account screen, which creates the account at
 * once: the store server is asked; a store that does not know the account ends in an error shown;
 * a store that signs the user in (its token validation needs the store's token) has the password
 * asked for on the credential screen, and the account is created.
 */
@RunWith(RobolectricTestRunner.class)
public class AddStoreAccountTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private ServerSocket store;
    private SignInStoreStandIn signIn;
    private int accountId = -1;

    /** A store that knows no account: it notes each request line and answers 404. */
    private int startStore() throws Exception {
        store = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread serve = new Thread(() -> {
            while (!store.isClosed()) {
                try (Socket s = store.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                    requests.add(in.readLine());
                    for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) { }
                    OutputStream out = s.getOutputStream();
                    out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                } catch (Exception ignored) {
                }
            }
        });
        serve.setDaemon(true);
        serve.start();
        return store.getLocalPort();
    }

    @After
    public void stop() throws Exception {
        if (store != null) {
            store.close();
        }
        if (signIn != null) {
            OnlineSignInTest.endRefreshes();
            AuthManagerSingleton.get().logOff();
            WorkUtils.setSecureHubSignedIn(app, false);
            // the process keeps the app's database: the account goes again
            SiteHelper.deleteProfile(AndroidDatabaseHelper.getHelper(app), accountId);
            signIn.close();
        }
    }

    private Intent addAccount(String typed, String password) throws Exception {
        return new Intent(app, FTUAddAccountActivity.class)
                .putExtra("userInputEmailOrServerAddressIntentKey", typed)
                .putExtra("serverAddressIntentKey", new URL("http://" + typed + "/Citrix/Roaming/Accounts"))
                .putExtra("serverTypeIntentKey", Constants.ServerType.X1_STOREFRONT)
                .putExtra("userInputUsernameIntentKey", "alice")
                .putExtra("userInputPasswordIntentKey", password);
    }

    @Test
    public void theStoreIsAskedForTheAccountAndARefusalIsShown() throws Exception {
        int port = startStore();
        Activity screen = Robolectric.buildActivity(FTUAddAccountActivity.class, addAccount("127.0.0.1:" + port, "secret"))
                .setup().get();

        Dialog shown = null;
        for (int i = 0; i < 150 && shown == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != null && latest.isShowing()) {
                shown = latest;
            }
            Thread.sleep(30);
        }
        assertFalse("the store was not asked", requests.isEmpty());
        assertTrue(requests.toString(), requests.get(0).startsWith("GET /AGServices/discover"));
        assertNotNull("no error was shown", shown);
        assertFalse(screen.isFinishing());
    }

    /**
     * The password enrollment passed on is wrong: the store's credential screen asks again with the
     * store's reason; the right one creates the account and home opens on it.
     */
    @Test
    public void theStoreSignsTheUserInAndTheAccountIsCreated() throws Exception {
        OnlineSignInTest.deviceOfOneUser(app);
        signIn = new SignInStoreStandIn("alice", "Secret1");
        Robolectric.buildActivity(FTUAddAccountActivity.class, addAccount("127.0.0.1:" + signIn.getPort(), "wrong")).setup();

        // the screen comes up with the password passed on (its field left empty); the user taps "log on"
        Intent prompt = waitFor(AuthControllerUIActivity.class);
        assertNull(prompt.getStringExtra("AuthControllerErrorString"));
        OnlineSignInTest.logOn(prompt, "alice", "");
        Intent again = waitFor(AuthControllerUIActivity.class);
        assertEquals("Incorrect user name or password.", again.getStringExtra("AuthControllerErrorString"));
        OnlineSignInTest.logOn(again, "alice", "Secret1");

        accountId = waitFor(AllInOneActivity.class).getIntExtra("accountDBRowIdIntentKey", -1);
        Site account = SiteHelper.getAccount(AndroidDatabaseHelper.getHelper(app), accountId);
        assertEquals(signIn.getAddress() + "/Citrix/Store/discovery", account.m_hostName);
    }

    /** Lets the main thread run until a screen of the given class is started. */
    private Intent waitFor(Class<?> screen) throws InterruptedException {
        List<String> others = new ArrayList<>();
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                    return next;
                }
                others.add(String.valueOf(next.getComponent()));
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + screen.getSimpleName() + ": " + others + " " + signIn.requests + " " + signIn.tokens.requests);
    }
}
