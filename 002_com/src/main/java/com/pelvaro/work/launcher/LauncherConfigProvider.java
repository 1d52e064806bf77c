/*
 * Stores launcher configuration as key/value pairs in GenericSecretVault and also lets callers
 * choose the device's home app through DevicePolicyManager. onCreate registers two URI paths, and
 * query dispatches on the matched code: one path reads a stored value and the other sets the
 * default launcher. Insert and update copy every ContentValues entry into the vault. When the
 * payload key is among them, they then start the launcher's ContentQueryingService so it re-reads
 * the payload. Delete removes the vault item named by the selection. Every entry point first runs
 * a client check that unitTestMode can bypass.
 */
package com.pelvaro.work.launcher;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Process;

import com.pelvaro.work.EMM.EMMUtil;
import com.pelvaro.work.activities.KioskActivity;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.security.GenericSecretVault;
import com.pelvaro.xmhl.ContentProviderUtil;
import com.tellelin.configuration.AdminFunction;

public class LauncherConfigProvider extends ContentProvider {
    /**
     * Built with NO_MATCH, so any URI not registered in onCreate returns that code and reaches the
     * default branch in query, which yields a null cursor.
     */
    private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private Context mContext;
    private static final Logger logger = Logger.getLogger(LauncherConfigProvider.class);
    private static final String TAG = LauncherConfigProvider.class.getSimpleName();
    /**
     * When true, this skips the client check in query and in every write path.
     */
    private static boolean unitTestMode = false;

    /**
     * Caches the first non-null getContext() result; if it is still null, the next call asks
     * again.
     */
    private Context getLocalContext() {
        if(mContext == null) {
            mContext = getContext();
        }
        return mContext;
    }

    public LauncherConfigProvider() {

    }

    @Override
    public boolean onCreate() {
        final String authority = LauncherContract.AUTHORITY;
        uriMatcher.addURI(authority, LauncherContract.CONTENT_URI,
                LauncherContract.CODE_LAUNCHER_APP);
        uriMatcher.addURI(authority, LauncherContract.LAUNCHER_COSU_MODE_URI,
                LauncherContract.CODE_DEFAULT_LAUNCHER_APP);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        logger.d("query");
        /** Unit tests run in non-secured processes and hence
         * we bypass valid client check if we are in unit test mode.
         * */
        if (!unitTestMode && !ContentProviderUtil.isValidClient(getLocalContext(), uri, getCallingPackage())) {
            Logger.e(TAG, "Not a valid client");
            return null;
        }

        // Stays null for an unmatched URI, so the caller gets no cursor rather than an exception.
        Cursor cursor = null;
        switch (uriMatcher.match(uri)) {
            case LauncherContract.CODE_LAUNCHER_APP:
                cursor = getLauncherProperties(selection);
                break;
            case LauncherContract.CODE_DEFAULT_LAUNCHER_APP:
                /** Set the default launcher
                 * To set the Citrix Launcher as the default app,
                 * selectionArgs[0]= setCitrixLauncherAsDefault
                 * and optionally selectionArgs[1]= the launcher activity name
                 * Any other action sets the agent's kiosk activity as the default app
                 * */
                String actionName;
                // A missing or empty selectionArgs array is turned into an empty action instead of
                // being indexed.
                if (selectionArgs == null || selectionArgs.length == 0) {
                    actionName = "";
                } else {
                    actionName = selectionArgs[0];
                }
                String appLauncherPackageName = getLocalContext().getPackageName();
                final String launcherPackageName = LauncherContract.LAUNCHER_COSU_PACKAGE_NAME;
                // The two branches swap the first two arguments of setDefaultLauncher. Here the
                // agent's own preferences are cleared and a COSU launcher activity becomes home:
                // selectionArgs[1] when present, otherwise LAUNCHER_HOMESCREEN. The other branch
                // clears the COSU launcher's preferences and makes the agent's KioskActivity home.
                if (LauncherContract.LAUNCHER_AS_DEFAULT.equalsIgnoreCase(actionName)) {
                    String applicationPackageName;
                    if (selectionArgs != null && selectionArgs.length > 1 && selectionArgs[1] != null) {
                        applicationPackageName = selectionArgs[1];
                    } else {
                        applicationPackageName = LauncherContract.LAUNCHER_HOMESCREEN;
                    }

                    cursor = setDefaultLauncher(appLauncherPackageName, launcherPackageName,
                            applicationPackageName);

                } else {
                    cursor = setDefaultLauncher(launcherPackageName, appLauncherPackageName,
                            KioskActivity.class.getName());
                }
                break;
            default:
                Logger.e(TAG, "Received invalid URI");
                break;
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME types are reported for either URI.
        return null;
    }

    /**
     * Writes get the client check that query makes; calls from the app's own process pass.
     */
    private boolean isRefusedWriter(Uri uri) {
        // The caller's UID is compared with this process's UID before the client check runs.
        if (!unitTestMode && Binder.getCallingUid() != Process.myUid()
                && !ContentProviderUtil.isValidClient(getLocalContext(), uri, getCallingPackage())) {
            Logger.e(TAG, "Not a valid client");
            return true;
        }
        return false;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        logger.d("insert");
        if (isRefusedWriter(uri)) {
            return null;
        }
        // The request URI itself is returned on success. LauncherAppConfig treats any non-null
        // result as success, so a refused writer makes configureApp report failure.
        updateVaultWithNewData(uri, values);
        return uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        logger.d("delete");
        if (isRefusedWriter(uri)) {
            return 0;
        }
        // The selection string is used as the vault key and the URI is ignored; the method reports
        // 0 rows whether or not anything was removed.
        deleteDataFromVault(selection);
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        logger.d("update");
        if (isRefusedWriter(uri)) {
            return 0;
        }
        // Same storage path as insert, but the row count returned is always 0.
        updateVaultWithNewData(uri, values);
        return 0;
    }

    /**
     * Builds the same content URI that onCreate maps to CODE_LAUNCHER_APP.
     */
    public static Uri getUri() {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(LauncherContract.AUTHORITY)
                .appendPath(LauncherContract.CONTENT_URI).build();
    }

    private void updateVaultWithNewData(Uri uri, ContentValues values) {

        for (String key : values.keySet()) {
            // Every value is stored as text: an Integer 5 becomes "5", and a null entry becomes
            // the string "null".
            String value = String.valueOf(values.get(key));
            GenericSecretVault.setStringValue(getLocalContext(), key, value);
            logger.d("Updated " + key);
        }

        // LauncherAppConfig inserts both the payload and the agent package name, so both are
        // stored and one notification is sent. An update that carries only the package name stores
        // it without notifying.
        if (values.containsKey(LauncherContract.LAUNCHER_PROPERTIES_PAYLOAD_KEY)) {
            notifyObservers(uri);
        }
    }

    private void notifyObservers(Uri uri) {
        if (getLocalContext() == null) {
            return;
        }
        logger.d("notifying observers");
        Intent launcherIntent = new Intent();
        launcherIntent.putExtra(LauncherContract.URI, uri.toString());
        launcherIntent.putExtra(LauncherContract.LAUNCHER_COMMUNICATION_KEY,
                LauncherContract.LAUNCHER_PROPERTIES_PAYLOAD_KEY);

        logger.d("URI is: " + uri);
        // Chooses between the COSU and standard launcher packages in the same way that
        // wipeAppConfiguration chooses its target.
        String packageName = EMMUtil.isCosuMode(getLocalContext()) ? LauncherContract.LAUNCHER_COSU_PACKAGE_NAME : LauncherContract.LAUNCHER_PACKAGE_NAME;
        launcherIntent.setComponent(new ComponentName(packageName,
                "com.pelvaro.launcher.services.ContentQueryingService"));
        // From Android O, a background app must use startForegroundService to start a service in
        // another app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getLocalContext().startForegroundService(launcherIntent);
        } else {
            getLocalContext().startService(launcherIntent);
        }
    }

    private void deleteDataFromVault(String key) {
        GenericSecretVault.deleteItem(getLocalContext(), key);
        logger.d("Deleted " + key);
    }

    /**
     * The query selection is the vault key. A null key throws inside the try and, like an empty
     * key or a missing or empty value, yields a null cursor. Otherwise the result is a one-row
     * cursor whose single column is named after the key.
     */
    private Cursor getLauncherProperties(String key) {
        Cursor cursor = null;

        try {

            if (!key.isEmpty()) {

                String value = GenericSecretVault.getStringValue(getLocalContext(), key);

                if (value != null && !value.isEmpty()) {
                    logger.d("Retrieved data for key: " + key);
                    cursor = new MatrixCursor(new String[]{key}, 1);
                    MatrixCursor.RowBuilder builder = ((MatrixCursor) cursor).newRow();
                    builder.add(value);
                }
            } else {
                logger.d("The key-string supplied for querying is null");
            }
        } catch(Exception e) {
            logger.e("Exception during creating a Cursor: ", e);
        }
        return cursor;
    }

    /**
     * The first argument is the package whose persistent preferences are cleared. The second and
     * third name the package and class of the activity that becomes the home app.
     */
    private Cursor setDefaultLauncher(String appLauncherPackageName, String launcherPackageName,
                                     String applicationPackageName) {
        Cursor cursor;
        try {
            /** Invoking addPersistentPreferredActivity with DevicePolicyManager will set the app as
             * default for an given intent.
             * */
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getLocalContext().
                    getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName adminComponentName = new ComponentName(getLocalContext(),
                    AdminFunction.class);

            // MAIN with the HOME and DEFAULT categories matches the intent the system sends to
            // open the home screen.
            IntentFilter launchIntentFilter = new IntentFilter("android.intent.action.MAIN");
            launchIntentFilter.addCategory("android.intent.category.HOME");
            launchIntentFilter.addCategory("android.intent.category.DEFAULT");

            logger.i("Clearing persisted preferred activity");
            // Clearing first removes any persistent home preference this package already holds
            // before the new one is added.
            devicePolicyManager.clearPackagePersistentPreferredActivities(adminComponentName,
                    appLauncherPackageName);

            logger.i("Setting the default Launcher App: " + launcherPackageName);
            ComponentName preferredActivity = new ComponentName(launcherPackageName, applicationPackageName);
            devicePolicyManager.addPersistentPreferredActivity(adminComponentName,
                    launchIntentFilter, preferredActivity);
            // The outcome is carried only as the column name of an empty cursor. A
            // SecurityException produces FAILED, while any other exception reaches the caller.
            cursor = new MatrixCursor(new String[]{"SUCCESS"});
        } catch (SecurityException e) {
            logger.e("Exception in setting the default Launcher", e);
            cursor = new MatrixCursor(new String[]{"FAILED"});
        }
        return cursor;
    }
}
