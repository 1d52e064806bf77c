package com.pelvaro.mdx.agent.subsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.pelvaro.mdx.agent.interfaces.MDXApplication;
import com.pelvaro.mdx.agent.subsystem.database.MASSAndroidDatabaseHelper;
import com.pelvaro.work.MAM.MDXAgentImpl;
import com.pelvaro.work.MAM.MDXProviderTest;
import com.pelvaro.work.database.AndroidDatabaseHelper;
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * X4: the upgrade screen, opened with the agent's upgrade intent for a downloaded package, hands the
 * package to the system installer; the installer's answer is recorded in MASS.db and shown.
 */
@RunWith(RobolectricTestRunner.class)
public class MAMUpgradeTest {
    private static final String PKG = "com.example.upgraded";
    private static final int PROFILE = 9301;

    private final Application app = RuntimeEnvironment.getApplication();

    /** What the store download leaves: the package file, the app's row and its installing state. */
    private File downloaded() throws Exception {
        DeviceVaults.setUp(app);
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PKG;
        info.signatures = new Signature[]{new Signature(MDXProviderTest.signingCertificate(PKG))};
        shadowOf(app.getPackageManager()).installPackage(info);
        int hash = MAMDBHelper.getCertsFromPM(app.getPackageManager(), PKG)[0];

        com.pelvaro.work.database.Dao.Application row = new com.pelvaro.work.database.Dao.Application(AndroidDatabaseHelper.getHelper(app));
        row.m_fName = "Upgraded";
        row.m_dsResourceId = "Store.Upgraded";
        row.m_isMAMApp = 1;
        row.m_mamPackage = PKG;
        row.m_mampkgId = "guid-2";
        row.m_mdxcertificatehash = hash;
        row.create(PROFILE);
        MDXApplication installing = new MDXApplication();
        installing.profileId = PROFILE;
        installing.pkgName = PKG;
        installing.pkgId = "guid-2";
        installing.resourceId = "Store.Upgraded";
        installing.fName = "Upgraded";
        MDXAgent.setInstallingApp(app, installing, 2);
        MDXAgent.insertPackageSignature(app, PKG, hash, "");

        File apk = new File(ProcessFolders.ofThisTest(app, com.pelvaro.work.common.Constants.apkFilePath, com.pelvaro.work.common.Constants.apkDir), PKG + ".apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(new byte[]{'P', 'K', 3, 4});
        }
        return apk;
    }

    @Test
    public void theUpgradeGoesToTheInstallerAndItsSuccessIsRecorded() throws Exception {
        assertTrue("the agent is the app's own", MDXAgent.agent instanceof MDXAgentImpl);
        File apk = downloaded();
        Intent upgrade = MDXAgent.getUpgradeIntent(app, apk.getPath(), PKG, null, "Upgraded");

        ActivityController<MAMUpgrade> screen = Robolectric.buildActivity(MAMUpgrade.class, upgrade).setup();
        ShadowActivity.IntentForResult installer = shadowOf(screen.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.intent.getAction());
        assertEquals(1004, installer.requestCode);
        assertEquals("com.tellelin.fileprovider", installer.intent.getData().getAuthority());
        assertTrue(installer.intent.getData().getPath().endsWith("/" + apk.getName()));

        // while the installer runs, another upgrade request only closes
        Activity again = Robolectric.buildActivity(MAMUpgrade.class, upgrade).setup().get();
        assertNull(shadowOf(again).getNextStartedActivityForResult());
        assertTrue(again.isFinishing());

        shadowOf(screen.get()).receiveResult(installer.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shown.isShowing());
        assertEquals(app.getString(R.string.mam_install_success), shadowOf(shown).getMessage().toString());
        assertEquals("Upgraded", shadowOf(shown).getTitle().toString());

        SQLiteDatabase mass = MASSAndroidDatabaseHelper.getHelper(app).getWritableDatabase();
        try (Cursor managed = mass.query("MobileAppManagement", new String[]{"profileID", "dsResourceId", "packageID"},
                "appPackageName = ?", new String[]{PKG}, null, null, null)) {
            assertTrue(managed.moveToFirst());
            assertEquals(PROFILE, managed.getInt(0));
            assertEquals("Store.Upgraded", managed.getString(1));
            assertEquals("guid-2", managed.getString(2));
        }
        try (Cursor signatures = mass.query("MobileInstalledAppSignatures", new String[]{"State"},
                "appPackageName = ?", new String[]{PKG}, null, null, null)) {
            assertTrue(signatures.moveToFirst());
            assertEquals("the signature counts as installed", 0, signatures.getInt(0));
        }
        try (Cursor installing = mass.query("maminstallertable", null, "mampkgname = ?", new String[]{PKG}, null, null, null)) {
            assertEquals(0, installing.getCount());
        }

        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void aScreenRecreatedWhileTheInstallerRunsWaitsForItsAnswer() throws Exception {
        Intent upgrade = MDXAgent.getUpgradeIntent(app, downloaded().getPath(), PKG, null, "Upgraded");
        ActivityController<MAMUpgrade> screen = Robolectric.buildActivity(MAMUpgrade.class, upgrade).setup();
        ShadowActivity.IntentForResult installer = shadowOf(screen.get()).getNextStartedActivityForResult();

        screen.recreate();
        assertFalse(screen.get().isFinishing());
        shadowOf(screen.get()).receiveResult(installer.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.mam_install_cancelled),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aCancelledUpgradeDropsTheDownloadAndAMissingFileOnlyCloses() throws Exception {
        File apk = downloaded();
        MDXAgent.updateInstallingAppState(app, PKG, null, 2, apk.getPath());
        Intent upgrade = MDXAgent.getUpgradeIntent(app, apk.getPath(), PKG, null, "Upgraded");

        MAMUpgrade screen = Robolectric.buildActivity(MAMUpgrade.class, upgrade).setup().get();
        ShadowActivity.IntentForResult installer = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(installer.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(app.getString(R.string.mam_install_cancelled),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse("the downloaded package is deleted", apk.exists());
        SQLiteDatabase mass = MASSAndroidDatabaseHelper.getHelper(app).getWritableDatabase();
        try (Cursor installing = mass.query("maminstallertable", null, "mampkgname = ?", new String[]{PKG}, null, null, null)) {
            assertEquals(0, installing.getCount());
        }

        // the next request finds no file: nothing is installed
        Activity missing = Robolectric.buildActivity(MAMUpgrade.class, upgrade).setup().get();
        assertNull(shadowOf(missing).getNextStartedActivityForResult());
        assertTrue(missing.isFinishing());
    }
}
