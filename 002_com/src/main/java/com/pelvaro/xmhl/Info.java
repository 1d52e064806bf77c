/*
 * Gathers status for two companion packages, "com.tellelin" and "com.pelvaro.Receiver", by
 * verifying their signatures and then querying their content providers, and supplies lists of
 * installed and installing apps. Static entry points route to one lazily created shared instance,
 * which setInstance can replace, and each instance owns a ContentProviderUtil for signature checks
 * and cursor queries. For either package, a failed signature check returns a result object filled
 * with defaults at once. Otherwise version name, enrollment or login status, storage availability
 * and XMHL version are fetched in turn, and provider failures become default values instead of
 * exceptions.
 */
package com.pelvaro.xmhl;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class Info {

    private static final String TAG = "XMHL:Info";

    /**
     * isInstalled holds the signature-match result, not a plain installed check; a failed match
     * produces versionName "-1", all flags false and xmhlVersion -1.
     */
    public static class SecureHubInfo {
        public boolean isInstalled;
        public String versionName;
        public boolean isEnrolled;
        public boolean isMDMEnrolled;
        public boolean isSecureStorageAvailable;
        public int xmhlVersion;

        public SecureHubInfo(boolean isInstalled, String versionName, boolean isEnrolled, boolean isMDMEnrolled, boolean isSecureStorageAvailable, int xmhlVersion) {
            this.isInstalled = isInstalled;
            this.versionName = versionName;
            this.isEnrolled = isEnrolled;
            this.isMDMEnrolled = isMDMEnrolled;
            this.isSecureStorageAvailable = isSecureStorageAvailable;
            this.xmhlVersion = xmhlVersion;
        }
    }

    /**
     * isInstalled again holds the signature-match result; a failed match produces all flags false
     * and xmhlVersion -1.
     */
    public static class ReceiverInfo {
        public boolean isInstalled;
        public boolean isLoggedIn;
        public boolean isSecureStorageAvailable;
        public int xmhlVersion;

        public ReceiverInfo(boolean isInstalled, boolean isLoggedIn, boolean isSecureStorageAvailable, int xmhlVersion) {
            this.isInstalled = isInstalled;
            this.isLoggedIn = isLoggedIn;
            this.isSecureStorageAvailable = isSecureStorageAvailable;
            this.xmhlVersion = xmhlVersion;
        }
    }
    /**
     * Number of minutes an installing entry survives after its recorded timestamp in
     * sanitizeInstallingAppsList.
     */
    private final int APP_INSTALLATION_TIME_OUT                 = 3;

    /**
     * Shared by every static entry point; created on the first getInstance call unless setInstance
     * has already supplied one.
     */
    private static Info info;
    private ContentProviderUtil mContentProviderUtil;
    /**
     * Keyed by app id, with a start time in milliseconds comparable to System.currentTimeMillis().
     * Entries are removed once they age out during sanitizing.
     */
    private HashMap<String, Long> packageInstallTimestampMap = new HashMap<>();

    public Info() {
        mContentProviderUtil = new ContentProviderUtil();
    }

    /**
     * @return Instance of Info class.
     */
    static Info getInstance() {
        if (info == null) {
            info = new Info();
        }
        return info;
    }

    /**
     * @param info instance of Info class.
     */
    static void setInstance(Info info) {
        Info.info = info;
    }

    /**
     * This will return information about the SecureHub app.
     * @param context Android context.
     * @return SecureHub information, or null if the context is null.
     */
    protected static SecureHubInfo getSecureHubInfo(Context context) {
        return getInstance().getSecureHubInfoInstance(context);
    }

    public SecureHubInfo getSecureHubInfoInstance(Context context) {
        if (context == null)
            return null;
        // The signature match gates all further work: without it, no provider is queried and no
        // version name is looked up.
        boolean isSHSigMatch = mContentProviderUtil.verifyPackageSignature(context, "com.tellelin");
        if (!isSHSigMatch)
            return new SecureHubInfo(isSHSigMatch, "-1", false, false, false, -1);
        boolean isEnrolled = false;
        boolean isMDMEnrolled = false;
        String versionName = getAppVersionName(context, "com.tellelin");
        // A RemoteException leaves both enrollment flags false; getSHEnrollmentStatus already
        // swallows other exceptions itself.
        try {
            boolean[] status = getSHEnrollmentStatus(context);
            isEnrolled = status[0];
            isMDMEnrolled = status[1];
        } catch (RemoteException e) {
        }
        // Storage availability and the XMHL version are checked even when the enrollment query
        // failed, so each field can fail on its own.
        boolean isSecureStorageAvailable = checkSecureStorageAvailability(context, SecureStorage.getSecureHubStoragePath());
        int xmhlVersionForSH = getXMHLVersionForSH(context);
        return new SecureHubInfo(isSHSigMatch, versionName, isEnrolled, isMDMEnrolled, isSecureStorageAvailable, xmhlVersionForSH);
    }

    protected static ReceiverInfo getReceiverInfo(Context context) {
        return getInstance().getReceiverInfoInstance(context);
    }

    public ReceiverInfo getReceiverInfoInstance(Context context) {
        if (context == null)
            return null;
        // The same gate as for the other package: a signature mismatch skips the login, storage
        // and version queries.
        boolean isRSigMatch = mContentProviderUtil.verifyPackageSignature(context, "com.pelvaro.Receiver");
        if (!isRSigMatch)
            return new ReceiverInfo(isRSigMatch, false, false, -1);
        boolean isLoggedIn = false;
        try {
            isLoggedIn = getReceiverLoginStatus(context);
        } catch (RemoteException e) {
        }
        boolean isSecureStorageAvailable = checkSecureStorageAvailability(context, SecureStorage.getReceiverStoragePath());
        int xmhlVersionForReceiver = getXMHLVersionForReceiver(context);
        return new ReceiverInfo(isRSigMatch, isLoggedIn, isSecureStorageAvailable, xmhlVersionForReceiver);
    }

    /**
     * Returns false when no provider client can be acquired, when SecureStorage.getAuthInfo gives
     * null, when the query fails or returns no rows, or when the status read is not exactly
     * "LoggedOn".
     */
    private boolean getReceiverLoginStatus(Context context) throws RemoteException {

        final String LOGON_FIELD_STORE_ID = "StoreID";
        final String LOGON_FIELD_LOGON_STATUS = "LogonStatus";

        final Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme(ContentResolver.SCHEME_CONTENT);
        uriBuilder.authority("com.pelvaro.client.Receiver.XMHelper.XMDataProvider");
        uriBuilder.path("LOGON_DATA");
        final Uri contentUri = uriBuilder.build();
        final ContentProviderClient cpc = context.getContentResolver()
                .acquireContentProviderClient(contentUri);

        if (cpc == null)
            return false;

        final String[] projection = new String[]{LOGON_FIELD_STORE_ID, LOGON_FIELD_LOGON_STATUS};
        final String[] params = new String[1];
        // The placeholder is replaced by the stored store id before any query runs; it is never
        // sent on its own.
        params[0] = "";
        boolean isLoggedIn = false;
        SecureStorage.AuthInfo authInfo = SecureStorage.getAuthInfo(context);
        if (authInfo != null) {
            params[0] = authInfo.storeId;
            final String selection = LOGON_FIELD_STORE_ID + " = ?";
            String logonStatus = null;
            Cursor cur = null;
            try {
                cur = cpc.query(contentUri, projection, selection, params, null);

            } catch (RemoteException e) {
            }
            if (cur != null) {
                // If several rows match the store id, the loop keeps the status from the last row.
                // Column 1 is LogonStatus because of the projection order.
                cur.moveToFirst();
                while (!cur.isAfterLast()) {
                    logonStatus = cur.getString(1);
                    cur.moveToNext();
                }
                cur.close();
            }
            // The client is closed here, inside the auth-info branch, only after the cursor has
            // been read and closed.
            ContentProviderUtil.closeContentProviderClient(cpc);
            if (logonStatus != null)
                isLoggedIn = "LoggedOn".equals(logonStatus);
        }
        return isLoggedIn;
    }

    /**
     * @param signatures package signatures
     * @return List of integers indicating the hash values of signature(s)
     */
    static List<Integer> getSignatures(Signature[] signatures) {
        return getInstance().getSignaturesList(signatures);
    }

    /**
     * Each signature is parsed as an X.509 certificate, and its encoding is folded into an int by
     * adding every signed byte times its index, with int overflow wrapping. For example, encoded
     * bytes 0x30, 0x82, 0x05 give 0x30*0 + (-126)*1 + 5*2 = -116. These are the values
     * ContentProviderUtil compares with the known signatures.
     */
    List<Integer> getSignaturesList(Signature[] signatures) {
        List<Integer> signatureHashes = new ArrayList<Integer>();
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X509");
            Log.d(TAG, "Found " + signatures.length + " signature(s).");
            for (Signature signature : signatures) {
                byte[] decoded = signature.toByteArray();
                InputStream in = new ByteArrayInputStream(decoded);

                try {
                    // A certificate that fails to parse is skipped, so the list can be shorter
                    // than the input. A failure outside the loop, such as a null array, returns
                    // whatever hashes were already collected.
                    X509Certificate cert = (X509Certificate) cf.generateCertificate(in);

                    int hash = 0;
                    byte[] encodedCert = cert.getEncoded();
                    for (int i = 0; i < encodedCert.length; i++) {
                        hash += encodedCert[i] * i;
                    }
                    signatureHashes.add(hash);
                } catch (CertificateException e) {
                    Log.w(TAG, "Exception thrown while generating a certificate: " + e.getMessage() + ": IGNORE this if the environment is not MWE v1 enabled.");
                }
            }

        } catch (Exception e) {
            Log.w(TAG, "Exception thrown while fetching signatures: " + e.getMessage() + ": IGNORE this if the environment is not MWE v1 enabled.");
        }
        return signatureHashes;
    }

    private String getAppVersionName(Context context, String appPackageId) {
        // "-1" is kept when the package is not found, matching the version name used for a failed
        // signature match.
        String versionName = "-1";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(appPackageId, 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException nfe) {
            Log.e(TAG, nfe.getMessage());
        }
        return versionName;
    }

    /**
     * This will return the SecureHub Enrollment status.
     * @param context Android context.
     * @return status of the SecureHub Enrollment
     */
    @SuppressWarnings("ConstantConditions")
    private boolean[] getSHEnrollmentStatus(Context context) throws RemoteException {
        Log.d(TAG, "Querying XMHLProvider for SH enrollment status.");

        // Index 0 holds SH enrollment and index 1 holds MDM enrollment. Both stay false if the
        // provider is absent, returns no row, or throws while reading.
        boolean[] status = new boolean[2];
        status[0] = false;
        status[1] = false;

        Uri.Builder builder = new Uri.Builder();
        builder.scheme(ContentResolver.SCHEME_CONTENT);
        builder.authority("com.pelvaro.work.xmhl.XMHLProvider");
        builder.path("enrollmentStatus");
        Uri contentUri = builder.build();
        Cursor cursor = null;
        try {
            cursor = mContentProviderUtil.getQueryCursorForUri(context, contentUri);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int isEnrolledColumnIndex = cursor.getColumnIndex("isSHEnrolled");
                    int isMDMEnrolledColumnIndex = cursor.getColumnIndex("isMDMEnrolled");
                    // A flag counts as true only when the stored integer is exactly 1; for
                    // instance, 0 or 2 both read as false.
                    status[0] = (cursor.getInt(isEnrolledColumnIndex) == 1);
                    status[1] = (cursor.getInt(isMDMEnrolledColumnIndex) == 1);
                }
            }
        } catch (Exception e) {
            // fail gracefully, no need to handle the exception separately
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return status;
    }

    /**
     * Checks if the secure storage for either the SecureHub or the Receiver app is available,
     * i.e. whether a content provider client can be acquired for the storage path.
     *
     * @param context Android context.
     * @param path SecureHub or Receiver's storage path.
     * @return true if storage is available.
     */
    private boolean checkSecureStorageAvailability(Context context, String path) {
        // Availability means only that a provider client can be acquired for the storage path; the
        // client is closed immediately and no data is read.
        boolean isAvailable = false;
        try {
            ContentProviderClient cpc = context.getContentResolver()
                    .acquireContentProviderClient(Uri.parse(path));
            if (cpc == null) return false;
            ContentProviderUtil.closeContentProviderClient(cpc);
            isAvailable = true;

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return isAvailable;
    }

    /**
     * This API returns a list of the installed App IDs.
     * @param context Android context.
     * @return list of installed application package IDs.
     */
    protected static List<String> getInstalledApplicationsList(Context context) {
        return getInstance().getInstalledApplicationsListInstance(context);
    }

    /**
     * This API returns a list of the Apps which are in installing state.
     * @param context Android context.
     * @return list of installing application names.
     */

    protected static List<String> getInstallingApplicationsList(Context context) {
        // Both steps go through the same shared instance, so the timestamp map used for filtering
        // belongs to that instance.
        List<String> installingAppsList = getInstance().getInstallingApplicationsListInstance(context);
        installingAppsList = getInstance().sanitizeInstallingAppsList(installingAppsList);
        return installingAppsList;
    }

    /**
     * Queries only when getSecureHubMobileAppAggregationValue returns 1; otherwise, or on any
     * failure, an empty list is returned. The first row's comma-separated value becomes the list,
     * so "a,b" yields [a, b]. Arrays.asList returns a fixed-size list.
     */
    private List<String> getInstalledApplicationsListInstance(Context context) {
        List<String> appList = new LinkedList<>();

        if(XmhlApi.getSecureHubMobileAppAggregationValue(context) == 1)
        {
            Log.d(TAG, "Querying XMHLProvider for installed applications list.");
            Uri.Builder builder = new Uri.Builder();
            builder.scheme(ContentResolver.SCHEME_CONTENT);
            builder.authority("com.pelvaro.work.xmhl.XMHLProvider");
            builder.path("installedApps");
            Uri contentUri = builder.build();
            Cursor cursor = null;
            try {
                cursor = mContentProviderUtil.getQueryCursorForUri(context, contentUri);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int appListColumnIndex = cursor.getColumnIndex("installedAppsList");
                        appList = Arrays.asList(cursor.getString(appListColumnIndex).split(","));
                    }
                }
            } catch (Exception e) {
                // fail gracefully, no need to handle the exception separately
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return appList;
    }

    /**
     * Works like the installed-apps query but reads "installingAppsList". Each element is expected
     * in the form name#id, which sanitizeInstallingAppsList splits apart.
     */
    private List<String> getInstallingApplicationsListInstance(Context context) {
        List<String> installingAppsList = new LinkedList<>();
        if(XmhlApi.getSecureHubMobileAppAggregationValue(context) == 1)
        {

            Log.d(TAG, "Querying XMHLProvider for installed applications list.");
            Uri.Builder builder = new Uri.Builder();
            builder.scheme(ContentResolver.SCHEME_CONTENT);
            builder.authority("com.pelvaro.work.xmhl.XMHLProvider");
            builder.path("installingApps");
            Uri contentUri = builder.build();
            Cursor cursor = null;
            try {
                cursor = mContentProviderUtil.getQueryCursorForUri(context, contentUri);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int appListColumnIndex = cursor.getColumnIndex("installingAppsList");
                        installingAppsList = Arrays.asList(cursor.getString(appListColumnIndex).split(","));
                    }
                }
            } catch (Exception e) {
                // fail gracefully, no need to handle the exception separately
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return installingAppsList;
    }

    /**
     * Has three outcomes: the first row's value in versionColumn; 0 when getQueryCursorForUri
     * returns null, meaning no client or a RemoteException; and -1 when the cursor has no rows or
     * reading throws, as with a missing column whose index is -1.
     */
    private int getXMHLVersion(Context context, Uri contentUri, String versionColumn) {
        Log.d(TAG, "Getting XMHL version for: " + contentUri.toString());
        int xmhlVersion = -1;
        Cursor cursor = null;
        try {

            cursor = mContentProviderUtil.getQueryCursorForUri(context, contentUri);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int xmhlVersionColumnIndex = cursor.getColumnIndex(versionColumn);
                    xmhlVersion = cursor.getInt(xmhlVersionColumnIndex);
                }
            } else {
                xmhlVersion = 0;
                Log.i(TAG, "Got null cursor from " + contentUri + ": IGNORE this if the environment is not MWE v1 enabled.");
            }
        } catch (Exception e) {
            // fail gracefully, no need to handle the exception separately
            Log.w(TAG, e.getMessage() + ": IGNORE this if the environment is not MWE v1 enabled.");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return xmhlVersion;
    }

    /**
     * This will return the version number of the XMHL API currently installed on the device
     * for SecureHub.
     * @param context Android context.
     * @return SH version number.
     */
    private int getXMHLVersionForSH(Context context) {
        // The SH version comes from the same provider authority that serves enrollment and app
        // lists, read from column SHXMHLVersion.
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(ContentResolver.SCHEME_CONTENT);
        builder.authority("com.pelvaro.work.xmhl.XMHLProvider");
        builder.path("xmhlVersionForSH");
        Uri contentUri = builder.build();
        return getXMHLVersion( context, contentUri, "SHXMHLVersion");
    }

    /**
     * This will return the version number of the XMHL API currently installed on the device
     * for Receiver.
     * @param context Android context.
     * @return version number.
     */
    private int getXMHLVersionForReceiver(Context context) {
        // The receiver's version comes from the receiver's own data provider, the same authority
        // used for logon data, read from column RXMHLVersion.
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(ContentResolver.SCHEME_CONTENT);
        builder.authority("com.pelvaro.client.Receiver.XMHelper.XMDataProvider");
        builder.path("xmhlVersionForR");
        Uri contentUri = builder.build();
        return getXMHLVersion( context, contentUri, "RXMHLVersion");
    }

    /**
     * Returns the live map rather than a copy, so entries a caller adds or removes change what
     * later sanitizing keeps.
     */
    HashMap getPackageInstallTimestampMap() {
        return packageInstallTimestampMap;
    }

    /**
     * Keeps an app name only when its entry splits on '#' into exactly two parts and its id has a
     * timestamp in the map that is no older than three minutes. An empty entry, or one with no '#'
     * or with several, is skipped silently. Ids missing from the map are logged and dropped.
     */
    private List<String> sanitizeInstallingAppsList(List<String> installingAppsList) {
        List<String> installingAppsListSanitized = new LinkedList<>();
        for(String installingAppEntry : installingAppsList) {
            String[] splittedEntry = installingAppEntry.split("#");
            if(splittedEntry != null && splittedEntry.length == 2) {
                String appName = splittedEntry[0];
                String appId = splittedEntry[1];
                if(packageInstallTimestampMap.containsKey(appId)) {
                    long appTimeStamp = packageInstallTimestampMap.get(appId);
                    long timeElapsed = System.currentTimeMillis()-appTimeStamp;
                    // For example, a timestamp 120000 ms old is within 180000 ms, so the name is
                    // kept. One 200000 ms old exceeds that limit, so its id is removed from the
                    // map and the name is dropped.
                    if(timeElapsed > TimeUnit.MINUTES.toMillis(APP_INSTALLATION_TIME_OUT) ) {
                        packageInstallTimestampMap.remove(appId);
                        //Do not add appname in sanitized list
                    } else {
                        installingAppsListSanitized.add(appName);
                    }
                } else {
                    Log.d(TAG,"Invalid app name returned in the installing apps list? "+appId);
                }
            }
        }
        return installingAppsListSanitized;
    }

}
