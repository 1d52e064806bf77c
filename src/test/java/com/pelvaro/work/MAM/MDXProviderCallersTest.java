package com.pelvaro.work.MAM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Process;

import com.pelvaro.mdx.agent.subsystem.database.MASSAndroidDatabaseHelper;
import com.tellelin.gui.MDMSharedPrefUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * X2: what the MDX provider tells an app about the device's management: the secure browser's policy goes
 * to the company's secure browser only, and the account type names the store account only to the apps of
 * that account.
 */
@RunWith(RobolectricTestRunner.class)
public class MDXProviderCallersTest {
    private static final String BASE = "content://com.pelvaro.work.MDXProvider/";
    private static final String MAIL = "org.example.callers.mail";

    /** A profile no other test uses: the databases' helpers outlive a test. */
    private static final int PROFILE = 9601;

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        SQLiteDatabase db = MASSAndroidDatabaseHelper.getHelper(app).getWritableDatabase();
        db.delete("MobileAppManagement", "profileID = ?", new String[] { String.valueOf(PROFILE) });
        db.delete("MobileInstalledAppSignatures", "appPackageName = ?", new String[] { MAIL });
    }

    private Cursor queryAs(String pkg, String path) {
        shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), pkg);
        return app.getContentResolver().query(Uri.parse(BASE + path), null, null, null, null);
    }

    @Test
    public void theSecureBrowserPolicyIsGivenToTheSecureBrowserOnly() {
        // as the server's secure browser configuration leaves it
        MDMSharedPrefUtils.setSharedPrefSecureBrowserPolicy(app, "<Policies><DisableCamera>true</DisableCamera></Policies>");

        try (Cursor policy = queryAs("com.pelvaro.worxweb", "mdmPoliciesXML")) {
            assertTrue(policy.moveToFirst());
            assertEquals("<Policies><DisableCamera>true</DisableCamera></Policies>", policy.getString(0));
        }
        try (Cursor policy = queryAs(MAIL, "mdmPoliciesXML")) {
            assertEquals(0, policy.getCount());
        }
    }

    private String[] accountOf(String pkg) {
        try (Cursor account = queryAs(pkg, "accountInfo")) {
            assertTrue(account.moveToFirst());
            return new String[] { account.getString(0), account.getString(1) };
        }
    }

    @Test
    public void theAccountTypeNamesTheStoreAccountOnlyToItsApps() throws Exception {
        MDXProviderTest.installManagedApp(MAIL, PROFILE, true);
        assertEquals("MDX", accountOf(MAIL)[0]);
        assertEquals("Unknown", accountOf("org.example.callers.sideloaded")[0]);
    }
}
