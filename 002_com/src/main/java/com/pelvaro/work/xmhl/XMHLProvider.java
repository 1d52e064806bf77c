/*
 * Serves read-only enrollment and app data to other packages through Android content queries.
 * onCreate reads this provider's authority from the manifest and registers four paths on the
 * UriMatcher. query rejects callers when the workspace is off or the client check fails, then
 * hands the matched path to a builder that returns a one-row MatrixCursor. Insert, update, delete
 * and getType only log. A null cursor is returned on rejection, on an unmatched path, on an empty
 * app list or when the profile id cannot be fetched.
 */
package com.pelvaro.work.xmhl;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.pelvaro.mdx.agent.subsystem.MDXAgent;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Application;
import com.pelvaro.work.database.helpers.ApplicationHelper;
import com.pelvaro.work.database.helpers.SiteHelper;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.log.Logger;
import com.pelvaro.xmhl.ContentProviderUtil;
import com.tellelin.monitor.Monitor;

import java.util.ArrayList;
import java.util.List;

public class XMHLProvider extends ContentProvider {

    private final static String TAG = XMHLProvider.class.getSimpleName();

    /**
     * Match codes returned by uriMatcher for the four registered paths; each drives one branch of
     * the switch in query.
     */
    private final static int ENROLLMENT_STATUS_CODE = 1;
    private final static int INSTALLED_APPS_LIST = 2;
    private final static int INSTALLING_APPS_LIST = 3;
    private final static int XMHL_VERSION_FOR_SH = 4;

    /**
     * Filled lazily by getLocalContext from getContext on first use.
     */
    private Context mContext = null;

    /**
     * Starts with no paths in the constructor; if onCreate fails before the addURI calls, every
     * query falls to the default branch and returns null.
     */
    private final UriMatcher uriMatcher;

    private final static Logger logger = Logger.getLogger(XMHLProvider.class.getSimpleName());

    /**
     * When true, query skips only the ContentProviderUtil client check; the workspace check still
     * applies.
     */
    public static boolean unitTestMode = false;

    public XMHLProvider() {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    }

    @Override
    public boolean onCreate() {
        try {
            // The authority is read from this class's own ProviderInfo, so the paths match
            // whatever authority the manifest declares for it.
            PackageManager pm = getLocalContext().getPackageManager();
            ComponentName cName = new ComponentName(getLocalContext().getPackageName(),
                    this.getClass().getCanonicalName());
            ProviderInfo providerInfo = pm.getProviderInfo(cName, PackageManager.GET_META_DATA);

            Logger.i(TAG, "XMHLProvider authority = " + providerInfo.authority);

            uriMatcher.addURI(providerInfo.authority, "enrollmentStatus",
                    ENROLLMENT_STATUS_CODE);
            uriMatcher.addURI(providerInfo.authority, "installedApps",
                    INSTALLED_APPS_LIST);
            uriMatcher.addURI(providerInfo.authority, "installingApps",
                    INSTALLING_APPS_LIST);
            uriMatcher.addURI(providerInfo.authority, "xmhlVersionForSH",
                    XMHL_VERSION_FOR_SH);
            return true;
        } catch (PackageManager.NameNotFoundException namenotFound) {
            Logger.e(TAG, "Package name not found.", namenotFound);
            return false;
        } catch (Exception exception) {
            Logger.e(TAG, exception.getMessage(), exception);
            return false;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentvalues) {
        Logger.i(TAG, "Ignoring insert.");
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues contentvalues, String s, String as[]) {
        Logger.i(TAG, "Ignoring update.");
        // Returns -1 rather than a row count, since nothing is changed.
        return -1;
    }

    @Override
    public int delete(Uri uri, String s, String as[]) {
        Logger.i(TAG, "Ignoring delete.");
        return -1;
    }

    @Override
    public String getType(Uri uri) {
        Logger.i(TAG, "Ignoring getType.");
        return null;
    }

    private Context getLocalContext() {
        if (mContext == null) {
            mContext = getContext();
        }

        return mContext;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        try {
            // getCallingPackage can throw SecurityException, which is caught below and leaves
            // cursor null.
            String pkgName = getCallingPackage();
            if (!WorkUtils.isWorkspaceEnabled(getLocalContext())) {
                Logger.w(TAG, "The following client is invoking XMHLProvider in a non-workspace environment: "
                        + pkgName);
                return null;
            }
            if (!unitTestMode && !ContentProviderUtil.isValidClient(getLocalContext(), uri, pkgName)) {
                Logger.e(TAG, "Not a valid client: " + pkgName);
                return null;
            }
            int match = uriMatcher.match(uri);
            switch (match) {
                case INSTALLING_APPS_LIST:
                    cursor = getInstallingApps();
                    break;
                case INSTALLED_APPS_LIST:
                    cursor = getInstalledApps();
                    break;
                case ENROLLMENT_STATUS_CODE:
                    cursor = getEnrollmentStatus();
                    break;
                case XMHL_VERSION_FOR_SH:
                    cursor = getXMHLVersion();
                    break;
                // Unregistered paths leave cursor null, which is what the caller receives.
                default:
                    break;
            }
        } catch (SecurityException e) {
            // The same exception is logged as an error with its stack trace when the workspace is
            // enabled, and as a warning without it otherwise.
            if (WorkUtils.isWorkspaceEnabled(getLocalContext())) {
                Logger.e(TAG, "SecurityException thrown while fetching the package name of the "
                        + "calling application. Returning null cursor.", e);
            } else {
                Logger.w(TAG, "SecurityException thrown while fetching the package name of the "
                        + "calling application in a non-Workspace environment. Returning null cursor.");
            }
        }
        return cursor;
    }

    /**
     * Calculates the Enrollment Status. isMDMEnrolled tell if SH is enrolled in its MDM
     *
     * @return Cursor
     */
    private Cursor getEnrollmentStatus() {
        Logger.d(TAG, "Fetching enrollment status.");
        MatrixCursor cursor = new MatrixCursor(new String[]{"isSHEnrolled",
                "isMDMEnrolled"});
        int isSHEnrolled = isAccountConfigured() ? 1 : 0;
        // Short-circuits, so WorkUtils.isMDMEnrolled is consulted only when an account is
        // configured; with no account the row is (0, 0).
        int isMDMEnrolled = isSHEnrolled != 0 && WorkUtils.isMDMEnrolled(getLocalContext()) ? 1 : 0;
        cursor.addRow(new Object[]{isSHEnrolled, isMDMEnrolled});
        return cursor;
    }

    /**
     * Returns cursor containing List of managed apps ids that are installed
     *
     * @return Cursor
     */
    Cursor getInstalledApps() {
        Logger.d(TAG, "Fetching installed apps.");
        int profileId;
        try {
            // A DeliveryServicesException here makes the method return null instead of a cursor.
            profileId = WorkUtils.getModifiedProfileId(-1);
        } catch (DeliveryServicesException dse) {
            Logger.e(TAG, "Unable to fetch Profile ID - " + "is SH MDM-only enrolled? " + "\\n" + dse.getMessage(),
                    dse);
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{"installedAppsList"});
        // Get Helper
        AndroidDatabaseHelper dbHelper = AndroidDatabaseHelper.getHelper(getLocalContext());
        List<Application> installedApps;
        installedApps = ApplicationHelper.getInstalledApplicationsList(dbHelper, profileId);

        // An empty list gives a null cursor, not an empty one, so callers must handle null.
        if (installedApps.size() < 1) {
            Logger.d(TAG, "No installed apps.");
            return null;
        }

        List<String> installedAppsWithMamAppId = new ArrayList<String>();
        for (Application app : installedApps) {
            String packageName = app.m_mamPackage;
            // The id comes from MDXAgent using the Monitor app context, unlike getInstallingApps,
            // which takes it from the Application record.
            String mamAppId = MDXAgent.getPackageId(Monitor.getAppContext(), packageName);
            installedAppsWithMamAppId.add(packageName + "#" + mamAppId);
        }

        // List.toString gives "[a#1, b#2]"; cutting the first and last characters leaves "a#1,
        // b#2", one string of package#id entries joined by ", " in a single row.
        String list = installedAppsWithMamAppId.toString();
        list = list.substring(1, list.length() - 1);
        cursor.addRow(new Object[]{list});
        return cursor;
    }

    /*
    Wrapper method for SiteHelper's isAnyAccountConfigured. It can be overridden, e.g. in tests.
     */
    protected boolean isAccountConfigured() {
        // Tests can override this method to control isSHEnrolled without touching the database.
        AndroidDatabaseHelper dbHelper = AndroidDatabaseHelper.getHelper(getLocalContext());
        boolean isAccountConfigured = SiteHelper.isAnyAccountConfigured(dbHelper);
        Logger.d(TAG, "Is account configured? " + isAccountConfigured);
        return isAccountConfigured;
    }

    /**
     * Returns cursor containing List of managed apps ids that are installing
     *
     * @return Cursor
     */
    Cursor getInstallingApps() {
        Logger.d(TAG, "Fetching installing apps.");
        int profileId;
        try {
            profileId = WorkUtils.getModifiedProfileId(-1);
        } catch (DeliveryServicesException dse) {
            Logger.e(TAG, "Unable to fetch Profile ID - " + "is SH MDM-only enrolled? " + "\\n" + dse.getMessage(),
                    dse);
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{"installingAppsList"});
        // Get Helper
        AndroidDatabaseHelper dbHelper = AndroidDatabaseHelper.getHelper(getLocalContext());
        List<Application> notInstalledApps;
        // Apps the database holds as not installed for this profile are reported as installing.
        notInstalledApps = ApplicationHelper.getNotInstalledApps(dbHelper, profileId);
        if (notInstalledApps.size() < 1) {
            Logger.d(TAG, "No installing apps.");
            return null;
        }

        List<String> notInstalledAppsWithMamAppName = new ArrayList<String>();
        for (Application app : notInstalledApps) {
            String mamAppName = app.m_mamPackage;
            // The id is the Application's resource id, not an MDXAgent lookup.
            String mamAppId = app.getResourceId();
            notInstalledAppsWithMamAppName.add(mamAppName + "#" + mamAppId);
        }

        String list = notInstalledAppsWithMamAppName.toString();
        // Strips the brackets from List.toString, giving "name#id, name#id" in one column of one
        // row.
        list = list.substring(1, list.length() - 1);
        cursor.addRow(new Object[]{list});
        return cursor;
    }


    /**
     * Returns one row whose single SHXMHLVersion column holds XmhlApi.getCurrentXMHLVersion.
     */
    private Cursor getXMHLVersion() {

        MatrixCursor cursor = new MatrixCursor(new String[]{"SHXMHLVersion"});
        cursor.addRow(new Object[]{XmhlApi.getCurrentXMHLVersion()});
        return cursor;

    }
}
