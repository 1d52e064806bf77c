/*
 * Reads and writes rows of the "MobileAppManagement" SQLite table, keyed by package name, on a
 * database the caller supplies. Policy text and policy time are not kept in those rows; they go
 * through the MobileAppManagement dao. onApplicationUpdated first sets update-availability flags
 * on an existing row that matches both package and resource id. If that changes nothing, it falls
 * back to the update-then-insert path in updateApp, and only for the first calling package.
 * Whenever a row was written, it refreshes the app's place on the VPN allowed list. The logger is
 * the only static state.
 */
package com.pelvaro.mdx.agent.subsystem.database.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;
import com.pelvaro.mdx.agent.Logger;
import com.pelvaro.mdx.agent.interfaces.MDXAgentParams;
import com.pelvaro.mdx.agent.interfaces.MDXApplication;
import com.pelvaro.mdx.agent.interfaces.MDXApplicationInfo;
import com.pelvaro.mdx.agent.interfaces.MDXLogSettings;
import com.pelvaro.mdx.agent.subsystem.MAMAppState;
import com.pelvaro.mdx.agent.subsystem.MAMDBHelper;
import com.pelvaro.mdx.agent.subsystem.MAMPackageInfo;
import com.pelvaro.mdx.agent.subsystem.MDXAgent;
import com.pelvaro.mdx.agent.subsystem.database.dao.MobileAppManagement;
import com.pelvaro.mdx.agent.vpn.VpnServiceMessenger;
import com.pelvaro.mdx.lib.PolicyParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MobileAppManagementHelper {

    private static final Logger m_logger = Logger.getLogger(MobileAppManagementHelper.class);

    /**
     * Each overload returns a cursor over every row for the package, but callers read only the
     * first row. The caller must close the cursor.
     */
    private static Cursor getMAMPackageCursor(SQLiteDatabase db, String packageName) {
        return db.query("MobileAppManagement", null, "appPackageName = ?", new String[] { packageName }, null, null, null);
    }

    private static Cursor getMAMPackageCursor(SQLiteDatabase db, String packageName, String resourceID) {
        return db.query("MobileAppManagement", null, "appPackageName = ? AND dsResourceId = ?", new String[] { packageName, resourceID }, null, null, null);
    }

    private static Cursor getMAMPackageCursor(SQLiteDatabase db, String packageName, String[] columns) {
        return db.query("MobileAppManagement", columns, "appPackageName = ?", new String[] { packageName }, null, null, null);
    }

    /**
     * selectionArgs must be strings, so the profile int is converted. When no row matches, the
     * list comes back empty, never null.
     */
    public static ArrayList<String> getAllPackageNames(SQLiteDatabase database, int profileId) {
        ArrayList<String> packageNames = new ArrayList<String>();
        Cursor cursor = database.query("MobileAppManagement", null, "profileID = ?", new String[] { String.valueOf(profileId) }, null, null, null);

        while(cursor.moveToNext()) {
            packageNames.add(cursor.getString(cursor.getColumnIndex("appPackageName")));
        }

        cursor.close();
        return packageNames;
    }

    /**
     * Each element is a two-item array of package name then dsResourceId, in cursor order; the
     * resource id may be null.
     */
    public static ArrayList<String[]> getAllPackageNamesWithResourceIDs(SQLiteDatabase database, int profileId) {
        ArrayList<String[]> packageNames = new ArrayList<>();
        Cursor cursor = database.query("MobileAppManagement", null, "profileID = ?", new String[] { String.valueOf(profileId) }, null, null, null);

        while(cursor.moveToNext()) {
            packageNames.add(new String[]{cursor.getString(cursor.getColumnIndex("appPackageName")),
                cursor.getString(cursor.getColumnIndex("dsResourceId"))
            });
        }

        cursor.close();
        return packageNames;
    }

    /**
     * Same as the profile overload, but with no filter, so rows from every profile are included.
     */
    public static ArrayList<String> getAllPackageNames(SQLiteDatabase db) {
        ArrayList<String> packageNames = new ArrayList<String>();
        Cursor cursor = db.query("MobileAppManagement", null, null, null, null, null, null);
        while(cursor.moveToNext()) {
            packageNames.add(cursor.getString(cursor.getColumnIndex("appPackageName")));
        }

        cursor.close();
        return packageNames;
    }

    /**
     * The result is either an affected-row count or an inserted rowid. For example, if the row
     * exists with an unchanged packageID, the flag step returns 0. If the caller's first package
     * equals app.pkgName, updateApp then rewrites the row and returns 1, and the VPN registration
     * is refreshed.
     */
    public static long onApplicationUpdated(Context context, SQLiteDatabase database, MDXApplication app) {
        long result = updateDbFromApplicationDao(context, database, app);

        if (result <= 0) {
            // Only the first entry of the calling-package array is compared, so a match at a later
            // index does not trigger the fallback.
            String [] packageNames = MAMDBHelper.getCallingAppPackages(context);
            if (packageNames != null && packageNames.length > 0 && packageNames[0].equals(app.pkgName))
                result = updateApp(context, database, app);
        }

        if (result > 0)
            updateVPNRegistration(context, app);

        return result;
    }

    private static void updateVPNRegistration(Context context, MDXApplication app) {
        updateVPNRegistration(context, app.profileId, app.pkgName, app.resourceId, app.policies);
    }

    /**
     * Only changes the allowed list when VPN is connected for this profile. A connection held by
     * another profile leaves its rules untouched.
     */
    private static void updateVPNRegistration(Context context, int profileId, String pkgName, String resourceId, String policies) {

        // Nothing to do if VPN is not connected
        if (!VpnServiceMessenger.instance().isConnected()
                // Leave the VPN rules alone when another profile is connected
                || VpnServiceMessenger.instance().isAnotherProfileConnected(profileId) ) {
            return;
        }

        // The messenger's add and remove calls take a list, so the single package is wrapped in
        // one.
        ArrayList<String> packageToRegister = new ArrayList<String>();
        packageToRegister.add(pkgName);

        // With null or empty policies the allowed list is left as it is; the package is neither
        // added nor removed.
        if (policies != null && !TextUtils.isEmpty(policies)) {
            PolicyParser policyParser = new PolicyParser(policies);
            MDXApplicationInfo appInfo = MDXAgent.agent.applicationAPIs().getMDXApplicationInfo(context, profileId, pkgName, resourceId, policyParser);

            if (appInfo != null) {
                boolean vpnEnabled = appInfo.bVPNEnabled;

                // Only allow the app when VPN is enabled for it and we're connected to the preferred gateway
                String fqdn = policyParser.getAuthenticationAGFQDN();
                // Adding the package needs two things: VPN enabled for the app, and a connection
                // to the gateway named by the policy's authentication FQDN. If either is missing,
                // the package is removed.
                if (!vpnEnabled || !VpnServiceMessenger.instance().isConnectedToPreferredGateway(profileId, fqdn)) {
                    VpnServiceMessenger.instance().removeAppsFromAllowedList(packageToRegister);
                } else {
                    VpnServiceMessenger.instance().addAppsToAllowedList(packageToRegister);
                }
            } else {
                // When no application info can be built from the policies, the package is treated
                // as not VPN-enabled and removed.
                VpnServiceMessenger.instance().removeAppsFromAllowedList(packageToRegister);
            }
        }
    }

    /**
     * Returns the number of rows updated only when an update flag changed. It returns 0 for a null
     * app, for a missing row, or when no flag changed. Policies and policy time are still
     * refreshed for any matching row, even when 0 is returned.
     */
    private static int updateDbFromApplicationDao(Context context, SQLiteDatabase database, MDXApplication app) {
        int result = 0;

        if (app != null) {
            long timeMillisecs = Calendar.getInstance().getTimeInMillis();
            boolean needToUpdateFlags = false;

            ContentValues attributes = new ContentValues();

            // Matching on both package and resource id means a row with a different resource id
            // counts as absent. The result stays 0, which sends onApplicationUpdated to its
            // fallback.
            Cursor cursor = getMAMPackageCursor(database, app.pkgName, app.resourceId);

            if (cursor.moveToFirst() ) {
                long updateAvailableTime = cursor.getLong(cursor.getColumnIndex("UpdateAvailTime"));
                String packageId = cursor.getString(cursor.getColumnIndex("packageID"));

                // A nonzero UpdateAvailTime marks a pending upgrade. It is cleared once the stored
                // packageID equals the incoming pkgId. Otherwise it keeps its original timestamp
                // rather than being refreshed.
                if (updateAvailableTime != 0) {
                    if(packageId!=null && packageId.equals(app.pkgId)) {
                        m_logger.i("Upgrade available cancelled for " + app.pkgName + ", already at new version");
                        needToUpdateFlags = true;
                        attributes.put("UpdateAvailTime", 0);
                    } else {
                        Date date = new Date(updateAvailableTime);
                        m_logger.i("Pending upgrade available for " + app.pkgName + " since " + date);
                    }
                } else if (app.publicStoreUrl!=null && !app.publicStoreUrl.isEmpty() && (TextUtils.isEmpty(app.pkgId) || app.pkgId.contains("_"))) {          // publicStoreUrl overrides any package id unless we have a new non-public-store package id (no '_')
                    // The version code is the text before the first underscore. For example, pkgId
                    // "42_x" gives 42; with 40 installed, 42 > 40 flags an upgrade stamped with
                    // the current time. If parsing fails, versionCode stays 0 and the comparison
                    // still runs.
                    int versionCode = 0;
                    // An empty pkgId with a store URL sets no flag and performs no package lookup.
                    if( !TextUtils.isEmpty(app.pkgId)) {
                        String[] parts = app.pkgId.split("_");
                        try {
                            versionCode = Integer.parseInt(parts[0]);
                        } catch (NumberFormatException exception) {
                            m_logger.w("Could not parse app pkgId into a version number = "+app.pkgId);
                        }
                        PackageManager pm = context.getPackageManager();
                        try {
                            // If the package is not installed, the exception branch logs and no
                            // upgrade is flagged.
                            PackageInfo pi = pm.getPackageInfo(app.pkgName, 0);
                            if(versionCode>pi.versionCode) {
                                needToUpdateFlags = true;
                                m_logger.i("Upgrade available for " + app.pkgName);
                                attributes.put("UpdateAvailTime", timeMillisecs);
                            }

                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                            m_logger.d("No upgrade available for " + app.pkgName);
                        }
                    }
                } else if(packageId!=null && !packageId.equals(app.pkgId)) {
                    needToUpdateFlags = true;
                    m_logger.i("Upgrade available for " + app.pkgName);
                    attributes.put("UpdateAvailTime", timeMillisecs);
                } else {
                    m_logger.d("No upgrade available for " + app.pkgName);
                }

                if(needToUpdateFlags) {
                    // The update filters by package name only, so every row for the package
                    // receives the new UpdateAvailTime, not just the row that matched the resource
                    // id.
                    result = database.update("MobileAppManagement", attributes, "appPackageName = ?", new String[]{app.pkgName});
                }

                m_logger.i("Policies refreshed for " + app.pkgName + ":" + app.resourceId);
                // Policies are stored on every refresh of an existing row, whether or not a flag
                // was updated.
                MobileAppManagement.setAppPolicies(context, app.pkgName, app.policies);
                MobileAppManagement.setAppPolicyTime(context, app.pkgName, timeMillisecs);
            }
            cursor.close();
        }

        return result;
    }

    /**
     * stored starts at 0. The |= takes the policy-write result, and the &= keeps 1 only if the
     * time write also succeeded. For example, true then false gives 1 & 0 = 0. VPN registration
     * runs whatever the store results are. Empty policies return 0 and touch nothing.
     */
    public static int updateMAMAppPolicies(Context context, int profileId, String packageName, String resourceId, String policies) {
        int stored = 0;
        if (policies != null && !TextUtils.isEmpty(policies)) {
            stored |= (MobileAppManagement.setAppPolicies(context, packageName, policies) ? 1 : 0);
            long timeMillisecs = Calendar.getInstance().getTimeInMillis();
            stored &= (MobileAppManagement.setAppPolicyTime(context, packageName, timeMillisecs) ? 1 : 0);
            updateVPNRegistration(context, profileId, packageName, resourceId, policies);
        }
        return stored;
    }

    /**
     * The delete runs in a transaction. endTransaction in finally rolls it back if anything before
     * setTransactionSuccessful throws.
     */
    public static void removeMAMApp(SQLiteDatabase database, String packageName) {
        try {
            database.beginTransaction();
            database.delete("MobileAppManagement", "appPackageName = ?", new String[] { packageName });
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Returns -1 when the package has no row. getAppStatus treats -1 as not entitled.
     */
    public static int getMamAppProfileIdFromDb(SQLiteDatabase db, String packageName) {
        Cursor cursor = getMAMPackageCursor(db, packageName, new String[] { "profileID" });
        int profileId = -1;
        if (cursor.moveToFirst()) {
            profileId = cursor.getInt(cursor.getColumnIndex("profileID"));
        }

        cursor.close();
        return profileId;
    }

    /**
     * returns the last app launch time in millisecond since epoch (i.e., as returned by Calendar.getInstance().getTimeInMillis() or as System.currentTimeMillis())
     */
    public static long getMAMLastAppLaunchTime(SQLiteDatabase db, String mApp) {
        String[] projection = {"LastAppLaunchTime"};
        String selectWhere = "appPackageName= ?" ;
        long result = 0;
        // Returns 0 when no row exists. A row created by insertAppMAMTable and not yet updated
        // returns -1.
        Cursor cur = db.query("MobileAppManagement", projection, selectWhere, new String[] {mApp}, null, null, null);
        if (cur.moveToFirst()) {
            result = cur.getLong(cur.getColumnIndex("LastAppLaunchTime"));
        }
        cur.close();
        return result;
    }

    /**
     * sets the last app launch time as millisecond since epoch (i.e., as returned by Calendar.getInstance().getTimeInMillis() or as System.currentTimeMillis())
     */
    public static void updateMAMLastAppLaunchTime(SQLiteDatabase db, String mApp) {
        ContentValues arguments = new ContentValues();
        arguments.put("LastAppLaunchTime", Calendar.getInstance().getTimeInMillis());
        // If the package has no row, nothing is updated and no row is inserted.
        db.update("MobileAppManagement", arguments, "appPackageName= ?", new String[] {mApp});
    }

    /**
     * Returns null iff no entry is found for mApp
     */
    public static MDXLogSettings getLogSettings(SQLiteDatabase db, String mApp) {
        // Each stored integer flag becomes true when nonzero.
        Cursor cur = db.query("MobileAppManagement", null, "appPackageName = ?", new String[] { mApp }, null, null, null);
        MDXLogSettings result = null;
        if (cur.moveToFirst()) {
            result = new MDXLogSettings();
            result.m_logLevel = cur.getInt(cur.getColumnIndex("logLevel"));
            result.m_logTargets = cur.getInt(cur.getColumnIndex("logTargets"));
            result.m_logClear = cur.getInt(cur.getColumnIndex("logClear")) != 0;
            result.m_logReset = cur.getInt(cur.getColumnIndex("logReset")) != 0;
            result.m_logUseWorxMail = cur.getInt(cur.getColumnIndex("logUseWorxMail")) != 0;
        }
        cur.close();
        return result;
    }

    /**
     * Every row of the package gets these values. With no row, the call has no effect.
     */
    public static void setLogSettings(SQLiteDatabase db, String mApp, MDXLogSettings logSettings) {
        ContentValues arguments = new ContentValues();
        arguments.put("logLevel", logSettings.m_logLevel);
        arguments.put("logTargets",logSettings.m_logTargets);
        arguments.put("logClear",logSettings.m_logClear);
        arguments.put("logReset", logSettings.m_logReset);
        arguments.put("logUseWorxMail", logSettings.m_logUseWorxMail);
        db.update("MobileAppManagement", arguments, "appPackageName= ?", new String[] {mApp});
    }

    /**
     * Resets UpdateAvailTime to 0, which clears any pending upgrade. LockedReason, AppState and
     * LastAppLaunchTime are left alone. The return value is the affected-row count; 0 tells
     * updateApp that no row exists and it must insert.
     */
    public static long updateAppMamTable(SQLiteDatabase db, MDXApplication app) {
        ContentValues arguments = new ContentValues();
        arguments.put("profileID", app.profileId);
        arguments.put("packageID", app.pkgId);
        arguments.put("UpdateAvailTime", 0);
        arguments.put("dsResourceId", app.resourceId);
        arguments.put("fname", app.fName);
        arguments.put("downloadUrl", app.downloadUrl);
        if (app.icon == null)
            arguments.putNull("icon");
        else
            arguments.put("icon", app.icon);

        return db.update("MobileAppManagement", arguments, "appPackageName= ?", new String[] { app.pkgName });
    }

    /**
     * New rows start with the OK lock reason ordinal and LastAppLaunchTime -1. AppState and the
     * log settings are not set here. Returns the new rowid, or -1 if the insert fails.
     */
    public static long insertAppMAMTable(SQLiteDatabase db, MDXApplication app) {
        ContentValues attributes = new ContentValues();
        attributes.put("appPackageName", app.pkgName);
        attributes.put("profileID", app.profileId);
        attributes.put("dsResourceId", app.resourceId);
        attributes.put("packageID", app.pkgId);
        attributes.put("LockedReason", MAMAppInfo.DeviceState.OK.ordinal());
        attributes.put("LastAppLaunchTime", -1);
        attributes.put("dsResourceId", app.resourceId);
        attributes.put("fname", app.fName);
        attributes.put("downloadUrl", app.downloadUrl);
        if (app.icon == null)
            attributes.putNull("icon");
        else
            attributes.put("icon", app.icon);

        return db.insert("MobileAppManagement", null, attributes);
    }

    /**
     * Applies the lock reason to every app row of the profile at once.
     */
    public static void setMAMAppLockState(SQLiteDatabase db, int profileId, int lockedReason) {
        ContentValues attributes = new ContentValues();
        attributes.put("LockedReason", lockedReason);
        db.update("MobileAppManagement", attributes, "profileID= ?", new String[] { Integer.toString(profileId) });
    }

    /**
     * Unlike setMAMAppLockState, this touches only the rows of one package, inside a transaction
     * that endTransaction rolls back if the update throws.
     */
    public static void setMAMAppLockedReason(SQLiteDatabase db, String mampackage, int lockedReason) {
        try {
            db.beginTransaction();
            ContentValues arguments = new ContentValues();
            arguments.put("LockedReason", lockedReason);
            String whereClause = "appPackageName= ?";
            db.update("MobileAppManagement", arguments, whereClause, new String[] { mampackage });
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * A row changes only when both the profile and the package match; if either differs, nothing
     * happens.
     */
    public static void setMAMAppState(SQLiteDatabase db, int profileId, String mampackage, int mamAppState) {
        ContentValues attributes = new ContentValues();
        attributes.put("AppState", mamAppState);
        db.update("MobileAppManagement", attributes, "profileID= ? AND appPackageName = ?", new String[] { Integer.toString(profileId), mampackage });
    }

    public static void onDeleteProfile(SQLiteDatabase database, int profileId) {
        // Long.toString of the int yields the same decimal text as Integer.toString, so the match
        // is unchanged.
        database.delete("MobileAppManagement", "profileID = ?", new String[] { Long.toString(profileId) });
    }

    /**
     * insert or update params into database
     */
    public static long updateApp(Context context, SQLiteDatabase database, MDXApplication app) {
        // Update first, insert only when no row was updated. A result above 0 is either an update
        // count or a new rowid. A failed insert returns -1 and falls into the error log below.
        long result = updateAppMamTable(database, app);
        if (result == 0) {
            result = insertAppMAMTable(database, app);
            if (result > 0)
                m_logger.i("Inserted application in MAM database = " + app);
        }
        else {
            m_logger.i("Updated application in MAM database = " + app);
        }

        // Policy storage and the VPN refresh happen only after the row is written, so they never
        // run for a package without a row.
        if (result > 0)
            updateMAMAppPolicies(context, app.profileId, app.pkgName, app.resourceId, app.policies);
        else
            m_logger.e("Failed to update/insert application in database = " + app);

        return result;
    }

    /**
     * Returns null both when no row exists and when the stored packageID is null.
     */
    public static String getPackageId(SQLiteDatabase db, String packageName) {
        Cursor cursor = getMAMPackageCursor(db, packageName);
        String packageId = null;
        if (cursor.moveToFirst()) {
            packageId = cursor.getString(cursor.getColumnIndex("packageID"));
        }
        cursor.close();

        return packageId;
    }

    /**
     * The rows are copied into a MatrixCursor so the database cursor can be closed before
     * returning.
     */
    public static MatrixCursor getApps(SQLiteDatabase db) {
        Cursor cursor = db.query("MobileAppManagement", null, null, null, null, null, null);
        MatrixCursor mCur = HelperUtils.getMatrixCursor(cursor);
        cursor.close();
        return mCur;
    }

    /**
     * Copies each row of a cursor from another source into this table. A failed insert is logged
     * and the loop moves on to the next row rather than stopping.
     */
    public static void migrate(SQLiteDatabase db, Cursor dbCursor) {
        if (dbCursor.moveToFirst()) {
            while (!dbCursor.isAfterLast()) {
                ContentValues values = HelperUtils.cursorRowToContentValues(dbCursor);
                long result = db.insert("MobileAppManagement", null, values);
                if (result != -1)
                    m_logger.d("X1: Adding package = " + values.getAsString("appPackageName"));
                else
                    m_logger.e("X1: Failed to add package = " + values.getAsString("appPackageName"));
                dbCursor.moveToNext();
            }
            dbCursor.close();
        }
    }

    /**
     * Entitlement is derived only from the profile id; any value other than -1 counts as entitled.
     */
    private static void getAppStatus(Context context, String packageName, int profileId, MAMAppState appState, String resourceID) {
        appState.m_bentitled = profileId != -1;
        String mamastate = MDXAgent.agent.applicationAPIs().getAppState(context, profileId, packageName, resourceID);
        appState.m_subscriptionstatus = mamastate;
    }

    /**
     * Installed-on-device comes from PackageManager, while installed-in-receiver means a table row
     * exists. When the row exists, its profile and resource id override the profileID argument.
     * Otherwise the argument is used with a null resource id.
     */
    public static void getMAMStateValues(Context context, MAMAppState appState, String packageName, SQLiteDatabase db, int profileID) {
        PackageManager pm = context.getPackageManager();

        try {
            pm.getPackageInfo(packageName, 0);
            appState.m_isappinstalledDevice = true;
        } catch (PackageManager.NameNotFoundException e) {
            appState.m_isappinstalledDevice = false;
        }

        final Cursor cursor = getMAMPackageCursor(db, packageName);
        if (cursor.moveToFirst()) {
            int profID = cursor.getInt(cursor.getColumnIndex("profileID"));
            appState.m_installedstoreprofileid = profID;
            appState.m_isappinstalledReceiver = true;
            appState.m_installedPkgGUID = cursor.getString(cursor.getColumnIndex("packageID"));
            String resID = cursor.getString(cursor.getColumnIndex("dsResourceId"));
            getAppStatus(context, packageName, profID, appState, resID);
        } else {
            appState.m_isappinstalledReceiver = false;
            getAppStatus(context, packageName, profileID, appState, null);
        }

        cursor.close();
    }

    /**
     * Leaves mamPackage untouched and returns false when the package has no row. Policies and
     * policy time come from the dao, not the cursor.
     */
    public static boolean getMamPackageInfo(Context context, SQLiteDatabase db, String packageName, MAMPackageInfo mamPackage) {
        int i = -1;
        final Cursor cursor = getMAMPackageCursor(db, packageName);
        boolean result = false;
        if (cursor.moveToFirst()) {
            mamPackage.profileId = cursor.getInt(cursor.getColumnIndex("profileID"));
            mamPackage.appName = cursor.getString(cursor.getColumnIndex("fname"));
            mamPackage.policies = MobileAppManagement.getAppPolicies(context, packageName);
            mamPackage.ireason = cursor.getInt(cursor.getColumnIndex("LockedReason"));
            i = cursor.getInt(cursor.getColumnIndex("AppState"));
            // The stored int is mapped to an enum, then back through its name with fromString, so
            // the assigned state is whatever fromString returns for that name.
            MAMAppInfo.AppState appState = MAMAppInfo.AppState.fromInt(i);
            mamPackage.mamAppState = MAMAppInfo.AppState.fromString(appState.name());
            mamPackage.packageid = cursor.getString(cursor.getColumnIndex("packageID"));
            mamPackage.policytime = MobileAppManagement.getAppPolicyTime(context, packageName);
            mamPackage.updateavailtime = cursor.getLong(cursor.getColumnIndex("UpdateAvailTime"));
            mamPackage.resourceID = cursor.getString(cursor.getColumnIndex("dsResourceId"));
            result = true;
        } else {
            m_logger.e("Failed to find mamApp for " + packageName);
        }

        cursor.close();
        return result;
    }

    /**
     * app.pkgName selects the row; the other fields of app are overwritten from it.
     */
    public static boolean getMamAgentParams(SQLiteDatabase db, MDXAgentParams app) {
        final Cursor cursor = getMAMPackageCursor(db, app.pkgName);
        boolean found = false;
        if (cursor.moveToFirst()) {
            app.appName = cursor.getString(cursor.getColumnIndex("fname"));
            app.appUrl = cursor.getString(cursor.getColumnIndex("downloadUrl"));
            app.pkgId = cursor.getString(cursor.getColumnIndex("packageID"));
            app.resourceId = cursor.getString(cursor.getColumnIndex("dsResourceId"));
            byte[] byteImage;
            Bitmap appIcon;
            try{
                // If reading the blob throws, the icon is treated as absent and app.appIcon keeps
                // its prior value.
                byteImage = cursor.getBlob(cursor.getColumnIndex("icon"));
            }catch(SQLiteException sqle){
                byteImage = null;
                m_logger.e("SQLiteException: "+app.pkgName,sqle);
            }
            if (byteImage != null) {
                // A null or empty blob skips decoding. A blob that cannot be decoded yields a null
                // bitmap, which is still assigned.
                appIcon = BitmapFactory.decodeByteArray(byteImage, 0, byteImage.length);
                app.appIcon = appIcon;
            }
            found = true;
        }

        cursor.close();
        return found;
    }
}
