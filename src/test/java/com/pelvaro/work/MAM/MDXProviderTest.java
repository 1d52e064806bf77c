/*
 * Checks that the MDX provider shares its clipboard only among apps whose signature hash the store
 * recorded. installManagedApp is shared with the other MDX provider tests. It installs a package
 * signed with a freshly generated self-signed certificate into the shadow package manager, writes
 * a signature row to MobileInstalledAppSignatures and ties the package to a profile in
 * MobileAppManagement. The clipboard test writes as one app and reads as another, then checks that
 * the forged app can neither read nor overwrite the text. tearDown removes this profile's rows and
 * the three signature rows.
 */
package com.pelvaro.work.MAM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Process;

import com.pelvaro.mdx.agent.subsystem.MAMDBHelper;
import com.pelvaro.mdx.agent.subsystem.database.MASSAndroidDatabaseHelper;
import com.pelvaro.mdx.agent.subsystem.database.dao.MobileAppManagement;

import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

/** X2: the data a managed app reads from the MDX provider, given only to the apps whose signature the store recorded. */
@RunWith(RobolectricTestRunner.class)
public class MDXProviderTest {
    private static final String BASE = "content://com.pelvaro.work.MDXProvider/";

    /** A profile no other test uses: the databases' helpers outlive a test. */
    private static final int PROFILE = 9101;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private final PackageManager pm = app.getPackageManager();

    /**
     * Generates a new 1024-bit RSA key pair and a self-signed X.509 certificate whose issuer and
     * subject are both CN=name, and returns its encoded bytes. The certificate is valid from the
     * epoch until one day (86,400,000 ms) after now. Each call uses a fresh key, so each package
     * gets a certificate of its own.
     */
    public static byte[] signingCertificate(String name) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        X509V3CertificateGenerator cert = new X509V3CertificateGenerator();
        X500Principal subject = new X500Principal("CN=" + name);
        cert.setSerialNumber(BigInteger.ONE);
        cert.setIssuerDN(subject);
        cert.setSubjectDN(subject);
        cert.setNotBefore(new Date(0));
        cert.setNotAfter(new Date(System.currentTimeMillis() + 86_400_000L));
        cert.setPublicKey(keys.getPublic());
        cert.setSignatureAlgorithm("SHA256WithRSAEncryption");
        return cert.generate(keys.getPrivate()).getEncoded();
    }

    /** A store install leaves the app's signature (or, for a forged app, another one) and its profile behind. */
    public static void installManagedApp(String pkg, int profileId, boolean signatureRecorded) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // The certificate bytes become the package's only signature, and the package manager
        // reports them for pkg from here on.
        info.signatures = new Signature[] { new Signature(signingCertificate(pkg)) };
        shadowOf(pm).installPackage(info);

        SQLiteDatabase db = MASSAndroidDatabaseHelper.getHelper(app).getWritableDatabase();
        ContentValues signature = new ContentValues();
        signature.put("appPackageName", pkg);
        // Takes the first value MAMDBHelper reads from the installed package's signatures and
        // combines it with 0 or 1 according to signatureRecorded, so the forged case never writes
        // the same hash as the recorded case.
        signature.put("SignatureHash", MAMDBHelper.getCertsFromPM(pm, pkg)[0] + (signatureRecorded ? 0 : 1));
        signature.put("State", 0);
        db.insert("MobileInstalledAppSignatures", null, signature);
        ContentValues row = new ContentValues();
        row.put("appPackageName", pkg);
        row.put("profileID", profileId);
        // If the insert conflicts with an existing row, that row is replaced instead of the insert
        // failing.
        db.insertWithOnConflict("MobileAppManagement", null, row, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** ... with its policies. */
    private void installManagedApp(String pkg, String policies, boolean signatureRecorded) throws Exception {
        // The management and signature rows are written first, and the policies second.
        installManagedApp(pkg, PROFILE, signatureRecorded);
        MobileAppManagement.setAppPolicies(app, pkg, policies);
    }

    @After
    public void tearDown() {
        SQLiteDatabase db = MASSAndroidDatabaseHelper.getHelper(app).getWritableDatabase();
        // Signature rows carry no profile, so they are deleted by package name, and each package
        // this class installs must be listed here.
        db.delete("MobileAppManagement", "profileID = ?", new String[] { String.valueOf(PROFILE) });
        db.delete("MobileInstalledAppSignatures", "appPackageName IN (?, ?, ?)",
                new String[] { "org.example.mail", "org.example.notes", "org.example.forged" });
    }

    /**
     * Only this process's uid is remapped, so the package set here is the caller the provider sees
     * for every request until the next call.
     */
    private void callAs(String pkg) {
        shadowOf(pm).setPackagesForUid(Process.myUid(), pkg);
    }

    /**
     * Apps of one security group share the clipboard. The group is read from the policies, which the
     * generic vault keeps; the vault's native library is absent here, so every app reads the empty group.
     */
    @Test
    public void theSharedClipboardIsGivenOnlyToAppsWhoseSignatureTheStoreRecorded() throws Exception {
        installManagedApp("org.example.mail", "<Policies><SecurityGroup>sales</SecurityGroup></Policies>", true);
        installManagedApp("org.example.notes", "<Policies><SecurityGroup>sales</SecurityGroup></Policies>", true);
        // Only the forged app differs, and only in its recorded signature, so any refusal below
        // follows from that alone.
        installManagedApp("org.example.forged", "<Policies><SecurityGroup>sales</SecurityGroup></Policies>", false);
        Uri clipboard = Uri.parse(BASE + "clipboard");

        callAs("org.example.mail");
        ContentValues put = new ContentValues();
        put.put("ClipboardAction", "PutClipText");
        // The forged insert further down stamps its clip one second (1000 ms) later, so it would
        // be the newer clip if the provider accepted it.
        put.put("ExtraClipTime", System.currentTimeMillis());
        put.put("ExtraClipText", "quarterly figures");
        resolver.insert(clipboard, put);

        callAs("org.example.notes");
        try (Cursor cursor = resolver.query(clipboard, new String[] { "GetClipText" }, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("quarterly figures", cursor.getString(0));
        }

        callAs("org.example.forged");
        // The forged caller gets null instead of a cursor, and its newer clip must not replace the
        // stored text, as the second read as notes confirms.
        assertNull(resolver.query(clipboard, new String[] { "GetClipText" }, null, null, null));
        put.put("ExtraClipText", "forged");
        put.put("ExtraClipTime", System.currentTimeMillis() + 1000);
        resolver.insert(clipboard, put);

        callAs("org.example.notes");
        try (Cursor cursor = resolver.query(clipboard, new String[] { "GetClipText" }, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("quarterly figures", cursor.getString(0));
        }
    }
}
