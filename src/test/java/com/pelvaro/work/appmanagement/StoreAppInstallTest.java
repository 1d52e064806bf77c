package com.pelvaro.work.appmanagement;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;


import com.pelvaro.mdx.agent.subsystem.database.MASSAndroidDatabaseHelper;
import com.pelvaro.work.MAM.AuthenticateToStoreTest;
import com.pelvaro.work.activities.AppManagementWorkerActivity;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Site;
import com.pelvaro.work.database.helpers.ApplicationHelper;
import com.pelvaro.work.database.helpers.SiteHelper;
import com.tellelin.R;
import com.tellelin.start.DeviceVaults;
import com.tellelin.start.ProcessFolders;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.auth.UntrustedTlsServerStandIn;
import standin.services.StoreServerStandIn;

/**
 * X3: a user installs a store app from the store's page, the system installer installs it, the
 * user opens it and later uninstalls it; each runs through the app-management worker's task.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreAppInstallTest {
    private static final String STORE = "Store1";
    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidDatabaseHelper helper = AndroidDatabaseHelper.getHelper(app);

    static byte[] androidPackage() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(new byte[]{3, 0, 8, 0});
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    /** A wrapped app's MDX file: its manifest naming a key hash, and its package carrying the signer's certificate. */
    private static byte[] wrappedPackage(String packageName, X509Certificate signer, int publicKeyHash) throws Exception {
        ByteArrayOutputStream apk = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(apk)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(new byte[]{3, 0, 8, 0});
            zip.putNextEntry(new ZipEntry("META-INF/CERT.RSA"));
            zip.write(signer.getEncoded());
        }
        ByteArrayOutputStream mdx = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(mdx)) {
            zip.putNextEntry(new ZipEntry("manifest.xml"));
            zip.write(("<MDXManifest><PublicKeyHash>" + publicKeyHash + "</PublicKeyHash></MDXManifest>").getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry(packageName + ".apk"));
            zip.write(apk.toByteArray());
        }
        return mdx.toByteArray();
    }

    /** The key hash an MDX manifest names for a certificate. */
    private static int publicKeyHash(X509Certificate cert) throws Exception {
        int hash = 0;
        byte[] encoded = cert.getEncoded();
        for (int i = 0; i < encoded.length; i++) {
            hash += encoded[i] * i;
        }
        return hash;
    }

    /** The store account that adding it leaves, known by its service record. */
    private int account(StoreServerStandIn store) throws Exception {
        DeviceVaults.setUp(app);
        ProcessFolders.ofThisTest(app, com.pelvaro.work.common.Constants.apkFilePath, com.pelvaro.work.common.Constants.apkDir);
        int profileId = AuthenticateToStoreTest.addStoreAccount(helper, store);
        Site site = SiteHelper.getAccount(helper, profileId);
        site.m_serviceRecordId = STORE;
        site.update();
        return profileId;
    }

    /** The account's rows go (the test host drops its cached profile and controllers before the next test). */
    private void forget(int profileId) {
        if (profileId > 0) {
            SiteHelper.deleteProfile(helper, profileId);
        }
    }

    /** The worker's intent for a job, as the app's links hand it over: the action and its extras' names and values. */
    private Intent work(String action, String... extras) {
        Intent intent = new Intent(action).setClass(app, AppManagementWorkerActivity.class);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return intent;
    }

    private static IntentFilter launcherFilter() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        return filter;
    }

    private static <T> T awaitMain(Supplier<T> what) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            T got = what.get();
            if (got != null) {
                return got;
            }
            Thread.sleep(25);
        }
        return null;
    }

    @Test
    public void installedFromTheStoreOpenedThenUninstalled() throws Exception {
        int profileId = -1;
        try (StoreServerStandIn store = new StoreServerStandIn(0)) {
            StoreServerStandIn.App mail = store.addApp("Store.Mail", "Mail", "com.example.mail");
            mail.packageFile = androidPackage();
            store.subscriptions.put(mail.id, "sub-1");
            profileId = account(store);
            // the user lets the app install packages
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);

            Intent install = work("AppInstall", "store", STORE, "appURL", store.getAddress() + "/Citrix/Store/resources/v2/Store.Mail");
            final Activity worker = Robolectric.buildActivity(AppManagementWorkerActivity.class, install).setup().get();
            ShadowActivity.IntentForResult installer = awaitMain(() -> shadowOf(worker).getNextStartedActivityForResult());

            assertNotNull("the installer was not asked", installer);
            assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.intent.getAction());
            assertEquals(1003, installer.requestCode);
            assertEquals("com.tellelin.fileprovider", installer.intent.getData().getAuthority());
            File apk = new File(com.pelvaro.work.common.Constants.apkFilePath, "com.example.mail.apk");
            assertTrue(installer.intent.getData().getPath().endsWith("/" + apk.getName()));
            assertArrayEquals("the store's package is handed over", mail.packageFile, Files.readAllBytes(apk.toPath()));
            com.pelvaro.work.database.Dao.Application row = ApplicationHelper.getApplicationByResourceId(helper, profileId, "Store.Mail");
            assertTrue(row.m_isInstalled);
            assertEquals("com.example.mail", row.m_mamPackage);

            // the system installs it and answers
            PackageInfo installed = new PackageInfo();
            installed.packageName = "com.example.mail";
            installed.applicationInfo = new ApplicationInfo();
            installed.applicationInfo.packageName = "com.example.mail";
            shadowOf(app.getPackageManager()).installPackage(installed);
            shadowOf(worker).receiveResult(installer.intent, Activity.RESULT_OK, null);
            Dialog shown = awaitDialogSaying(app.getString(R.string.mam_install_success));
            assertNotNull("no result was shown", shown);
            assertEquals("Mail", ((TextView) shown.findViewById(R.id.dialog_title)).getText().toString());
            try (Cursor managed = MASSAndroidDatabaseHelper.getHelper(app).getReadableDatabase().query("MobileAppManagement",
                    new String[]{"profileID", "dsResourceId"}, "appPackageName = ?", new String[]{"com.example.mail"}, null, null, null)) {
                assertTrue("the app is kept as a managed app", managed.moveToFirst());
                assertEquals(profileId, managed.getInt(0));
                assertEquals("Store.Mail", managed.getString(1));
            }

            // the user opens it from the store
            shadowOf(app).clearNextStartedActivities();
            ComponentName main = new ComponentName("com.example.mail", "com.example.mail.Main");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcherFilter());
            Intent launch = work("AppLaunch", "profileId", Integer.toString(profileId), "appRowId", Integer.toString(row.m_id));
            final Activity launcher = Robolectric.buildActivity(AppManagementWorkerActivity.class, launch).setup().get();
            Intent opened = awaitMain(() -> shadowOf(launcher).getNextStartedActivity());
            assertNotNull("the app was not started", opened);
            assertEquals(main, opened.getComponent());
            assertEquals(Intent.ACTION_MAIN, opened.getAction());
            assertNotNull("the worker stays", awaitMain(() -> launcher.isFinishing() ? launcher : null));

            Intent uninstall = work("AppUnInstall", "profileId", Integer.toString(profileId), "appRowId", Integer.toString(row.m_id));
            final Activity remover = Robolectric.buildActivity(AppManagementWorkerActivity.class, uninstall).setup().get();
            Intent delete = awaitMain(() -> shadowOf(remover).getNextStartedActivity());
            assertNotNull("the uninstaller was not asked", delete);
            assertEquals(Intent.ACTION_DELETE, delete.getAction());
            assertEquals("package:com.example.mail", delete.getDataString());
        } finally {
            forget(profileId);
        }
    }

    @Test
    public void theInstallersAnswerReachesTheWorkerRecreatedMeanwhile() throws Exception {
        int profileId = -1;
        try (StoreServerStandIn store = new StoreServerStandIn(0)) {
            StoreServerStandIn.App mail = store.addApp("Store.Mail", "Mail", "com.example.mail");
            mail.packageFile = androidPackage();
            store.subscriptions.put(mail.id, "sub-1");
            profileId = account(store);
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
            ActivityController<AppManagementWorkerActivity> worker = Robolectric.buildActivity(AppManagementWorkerActivity.class,
                    work("AppInstall", "store", STORE, "appURL", store.getAddress() + "/Citrix/Store/resources/v2/Store.Mail")).setup();
            ShadowActivity.IntentForResult installer = awaitMain(() -> shadowOf(worker.get()).getNextStartedActivityForResult());
            assertNotNull("the installer was not asked", installer);

            // the screen is recreated (a configuration change) while the installer is shown; then it installs and answers
            worker.recreate();
            PackageInfo installed = new PackageInfo();
            installed.packageName = "com.example.mail";
            installed.applicationInfo = new ApplicationInfo();
            installed.applicationInfo.packageName = "com.example.mail";
            shadowOf(app.getPackageManager()).installPackage(installed);
            shadowOf(worker.get()).receiveResult(installer.intent, Activity.RESULT_OK, null);
            Dialog shown = awaitDialogSaying(app.getString(R.string.mam_install_success));
            assertNotNull("no result was shown", shown);
            assertEquals("Mail", ((TextView) shown.findViewById(R.id.dialog_title)).getText().toString());
            assertNull("the install ran again", shadowOf(worker.get()).getNextStartedActivityForResult());
        } finally {
            forget(profileId);
        }
    }

    private static Dialog awaitDialogSaying(String text) throws InterruptedException {
        return awaitMain(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            TextView message = latest == null ? null : latest.findViewById(R.id.msg);
            return message != null && latest.isShowing() && message.getText().toString().contains(text) ? latest : null;
        });
    }

    @Test
    public void aWrappedAppIsInstalledOnlyWhenItsPackageIsSignedWithTheKeyItsManifestNames() throws Exception {
        int profileId = -1;
        try (StoreServerStandIn store = new StoreServerStandIn(0)) {
            X509Certificate signer = (X509Certificate) UntrustedTlsServerStandIn.selfSigned()[1];
            StoreServerStandIn.App mail = store.addApp("Store.Mail", "Mail", "com.example.mail");
            mail.packageFile = wrappedPackage("com.example.mail", signer, publicKeyHash(signer));
            mail.wrapped = true;
            store.subscriptions.put(mail.id, "sub-1");
            StoreServerStandIn.App notes = store.addApp("Store.Notes", "Notes", "com.example.notes");
            notes.packageFile = wrappedPackage("com.example.notes", signer, publicKeyHash(signer) + 1);
            notes.wrapped = true;
            store.subscriptions.put(notes.id, "sub-2");
            profileId = account(store);
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);

            final Activity signed = Robolectric.buildActivity(AppManagementWorkerActivity.class,
                    work("AppInstall", "store", STORE, "appURL", store.getAddress() + "/Citrix/Store/resources/v2/Store.Mail")).setup().get();
            ShadowActivity.IntentForResult installer = awaitMain(() -> shadowOf(signed).getNextStartedActivityForResult());
            assertNotNull("the installer was not asked", installer);
            assertTrue(installer.intent.getData().getPath().endsWith("/com.example.mail.apk"));

            // the package of the other app is signed with a key other than its manifest's
            File apk = new File(com.pelvaro.work.common.Constants.apkFilePath, "com.example.notes.apk");
            final Activity other = Robolectric.buildActivity(AppManagementWorkerActivity.class,
                    work("AppInstall", "store", STORE, "appURL", store.getAddress() + "/Citrix/Store/resources/v2/Store.Notes")).setup().get();
            assertNotNull("no error was shown", awaitDialogSaying(app.getString(R.string.strGenericNetworkErrorMessage)));
            assertNull("the installer was asked", shadowOf(other).getNextStartedActivityForResult());
            assertFalse(apk.exists());
        } finally {
            forget(profileId);
        }
    }

    @Test
    public void noPackageIsFetchedForAnAppTheUserHasNotSubscribedToOrWithoutLeaveToInstall() throws Exception {
        int profileId = -1;
        try (StoreServerStandIn store = new StoreServerStandIn(0)) {
            StoreServerStandIn.App notes = store.addApp("Store.Notes", "Notes", "com.example.notes");
            notes.packageFile = androidPackage();
            profileId = account(store);
            File apk = new File(com.pelvaro.work.common.Constants.apkFilePath, "com.example.notes.apk");
            Intent install = work("AppInstall", "store", STORE, "appURL", store.getAddress() + "/Citrix/Store/resources/v2/Store.Notes");

            // not subscribed: the store's answer ends the install with an error
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
            Activity unsubscribed = Robolectric.buildActivity(AppManagementWorkerActivity.class, install).setup().get();
            assertNotNull("no error was shown", awaitDialogSaying(app.getString(R.string.strGenericNetworkErrorMessage)));
            assertNull(shadowOf(unsubscribed).getNextStartedActivityForResult());
            assertFalse(apk.exists());

            // subscribed, but the user has not let the app install packages: the error leads to that setting
            store.subscriptions.put(notes.id, "sub-2");
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
            Activity refused = Robolectric.buildActivity(AppManagementWorkerActivity.class, install).setup().get();
            Dialog error = awaitDialogSaying(app.getString(R.string.installnonmarketmsg));
            assertNotNull("no error was shown", error);
            assertNull(shadowOf(refused).getNextStartedActivityForResult());
            assertFalse(apk.exists());
            assertFalse(ApplicationHelper.getApplicationByResourceId(helper, profileId, "Store.Notes").m_isInstalled);
            shadowOf(app).clearNextStartedActivities();
            error.findViewById(R.id.positive_btn).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent settings = shadowOf(app).getNextStartedActivity();
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
            assertEquals("package:" + app.getPackageName(), settings.getDataString());
            assertTrue(refused.isFinishing());
        } finally {
            forget(profileId);
        }
    }

    @Test
    public void anAppThatIsNotInstalledIsNotOpened() throws Exception {
        int profileId = -1;
        try (StoreServerStandIn store = new StoreServerStandIn(0)) {
            profileId = account(store);
            com.pelvaro.work.database.Dao.Application listed = new com.pelvaro.work.database.Dao.Application(helper);
            listed.m_dsResourceId = "Store.Mail";
            listed.m_fName = "Mail";
            listed.m_isMAMApp = 1;
            listed.m_mamPackage = "com.example.mail";
            int rowId = (int) listed.create(profileId);

            Activity launcher = Robolectric.buildActivity(AppManagementWorkerActivity.class,
                    work("AppLaunch", "profileId", Integer.toString(profileId), "appRowId", Integer.toString(rowId))).setup().get();
            assertNotNull("no error was shown", awaitDialogSaying(app.getString(R.string.strApplicationRemovedMessage)));
            assertNull(shadowOf(launcher).getNextStartedActivity());
        } finally {
            forget(profileId);
        }
    }

    @Test
    public void anAppOfAPublicStoreIsInstalledFromThatStoresPage() throws Exception {
        int profileId = -1;
        try (StoreServerStandIn store = new StoreServerStandIn(0)) {
            StoreServerStandIn.App maps = store.addApp("Store.Maps", "Maps", "com.example.maps");
            maps.publicStoreUrl = "market://details?id=com.example.maps";
            store.subscriptions.put(maps.id, "sub-3");
            profileId = account(store);

            final Activity worker = Robolectric.buildActivity(AppManagementWorkerActivity.class,
                    work("AppInstall", "store", STORE, "appURL", store.getAddress() + "/Citrix/Store/resources/v2/Store.Maps")).setup().get();
            Intent page = awaitMain(() -> shadowOf(worker).getNextStartedActivity());
            assertNotNull("the store's page was not opened", page);
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals(maps.publicStoreUrl, page.getDataString());
            assertFalse("nothing is downloaded", new File(com.pelvaro.work.common.Constants.apkFilePath, "com.example.maps.apk").exists());
            assertTrue(ApplicationHelper.getApplicationByResourceId(helper, profileId, "Store.Maps").m_isInstalled);
        } finally {
            forget(profileId);
        }
    }
}
