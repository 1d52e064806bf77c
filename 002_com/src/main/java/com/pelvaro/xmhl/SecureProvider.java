/*
 * ContentProvider that keeps one blob per integer type in the table built by SecureDatabaseHelper,
 * served only to callers that ContentProviderUtil accepts. onCreate reads this provider's own
 * authority from the manifest, registers the storage path under it and builds the database helper.
 * insert, delete and query each check the caller first, then require the URI to match that path.
 * Context, calling package, matcher, helper and util live in fields that package-private setters
 * can replace. update and getType do nothing.
 */
package com.pelvaro.xmhl;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.Set;

/**
 * XMHL ContentProvider implementation.  This implementation hosts a local SQLite database
 * in order to store typed data for valid clients.
 *
 */
public class SecureProvider extends ContentProvider {

    /** Column names and URI match code */
    static final int STORAGE_CODE = 1;
    static final String TYPE = "type";
    static final String DATA = "data";

    /** Private creation variables */
    private static final String TAG = "XMHL:SecureProvider";
    /**
     * Starts with NO_MATCH, so any URI that onCreate did not register matches -1 and every
     * operation skips it.
     */
    private UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final String INVALID_CLIENT = "Not a valid client";

    /** Helper Class */
    private SecureDatabaseHelper dbHelper;
    /**
     * Decides which callers are valid; insert, delete and query all consult it before touching the
     * database.
     */
    private ContentProviderUtil contentProviderUtil = new ContentProviderUtil();

    /** Overridable context and calling package */
    private Context context = null;
    /**
     * Stays null unless set through setCallingPackage or read from the framework in
     * getLocalCallingPackage.
     */
    private String callingPackage = null;

    /** Setters that replace the default collaborators */
    void setUriMatcher(UriMatcher uriMatcher) {
        this.uriMatcher = uriMatcher;
    }

    void setDbHelper(SecureDatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    void setContentProviderUtil(ContentProviderUtil contentProviderUtil) {
        this.contentProviderUtil = contentProviderUtil;
    }

    void setContext(Context context) {
        this.context = context;
    }

    void setCallingPackage(String callingPackage) {
        this.callingPackage = callingPackage;
    }

    /** Helper functions */
    private Context getLocalContext() {
        // An injected context wins. The provider's own context is fetched only when none was set,
        // and it is then cached.
        if (this.context == null) {
            this.context = getContext();
        }

        return this.context;
    }

    private String getLocalCallingPackage() {
        // Above KitKat the framework value overwrites any injected one on every call. At KitKat
        // and below, whatever setCallingPackage stored is returned.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            this.callingPackage = getCallingPackage();
        }

        return this.callingPackage;
    }

    /**
     * On create, register the storage URI under the authority declared for this provider
     */
    @Override
    public boolean onCreate() {
        // getProviderInfo fails when this class is not declared as a provider. Any exception makes
        // onCreate return false with dbHelper left unset.
        PackageManager pkgMgr = getLocalContext().getPackageManager();
        try {
            // Uses the runtime class's canonical name, so a subclass is looked up under its own
            // declared name.
            ComponentName compName =  new ComponentName(getLocalContext().getPackageName(), this.getClass().getCanonicalName());
            ProviderInfo info = pkgMgr.getProviderInfo(compName, PackageManager.GET_META_DATA);
            uriMatcher.addURI(info.authority, SecureDatabaseHelper.TABLE_NAME, STORAGE_CODE);
            dbHelper = new SecureDatabaseHelper(getLocalContext());

            Log.d(TAG, "Created provider for authority: " + info.authority);
        } catch(Exception  e) {
            Log.w(TAG, "SecureProvider is not created." + ": IGNORE this if the environment is not MWE v1 enabled.");
            return false;
        }
        return true;
    }

    /**
     * Inserts a single type/data pair, replacing any existing row of the same type.
     */
    @Override
    public Uri insert(Uri baseUri, ContentValues values) {
        Uri retUri = null;
        try {
            Context localContext = getLocalContext();
            String localCallingPackage = getLocalCallingPackage();
            // The caller is checked before the values or URI are looked at, so a rejected caller
            // gets null without any database access.
            if (!contentProviderUtil.isThisValidClient(localContext, baseUri, localCallingPackage)) {
                Log.w(TAG, INVALID_CLIENT + ": IGNORE this if the environment is not MWE v1 enabled.");
                return null;
            }

            Set<String> keys = values.keySet();
            // Exactly the two keys type and data are required. A set with an extra key such as
            // "id" writes nothing and returns null.
            if(keys.contains(TYPE) && keys.contains(DATA) && (keys.size() == 2)) {
                String type = values.getAsString(TYPE);
                int uriType = uriMatcher.match(baseUri);
                if (uriType == STORAGE_CODE) {
                    SQLiteDatabase sqlDB = dbHelper.getWritableDatabase();

                    /** Delete all previous entries and then create a new one (no conflict resolution necessary) */
                    sqlDB.delete(SecureDatabaseHelper.TABLE_NAME, SecureDatabaseHelper.COLUMN_TYPE + " = ?", new String[]{type});
                    // The delete just above frees the primary key. Without it, a second insert for
                    // the same type would conflict and return -1.
                    long row = sqlDB.insert(SecureDatabaseHelper.TABLE_NAME, null, values);

                    /** Return back a fully built uri if successful */
                    if (row != -1) {
                        // The result repeats the base URI's scheme, authority and path with no row
                        // id appended, so every successful insert returns the same URI.
                        retUri = new Uri.Builder().scheme(baseUri.getScheme()).authority(
                                baseUri.getAuthority()).path(baseUri.getPath()).build();
                        Log.d(TAG, "Insert succeeded for row " + retUri);
                    }
                } else {
                    Log.d(TAG, "Insert not supported for " + baseUri);
                }
            }
        } catch(SecurityException e) {
            Log.w(TAG, new StringBuilder(e.getMessage()).append(", returning a null Uri.").append(": IGNORE this if the environment is not MWE v1 enabled.").toString());
        }

        return retUri;
    }

    /**
     * Deletes matching rows from the storage table for valid clients.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Stays -1 for a rejected caller, an unmatched URI, a SecurityException, or any device at
        // KitKat or below.
        int retValue = -1;

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            try {
                Context localContext = getLocalContext();
                String localCallingPackage = getLocalCallingPackage();
                if (!contentProviderUtil.isThisValidClient(localContext, uri, localCallingPackage)) {
                    Log.w(TAG, INVALID_CLIENT);
                    return retValue;
                }

                int uriType = uriMatcher.match(uri);
                if (uriType == STORAGE_CODE) {
                    SQLiteDatabase sqlDB = dbHelper.getWritableDatabase();
                    // selection and selectionArgs go straight to SQLite. A null selection deletes
                    // every row and returns how many were removed.
                    retValue = sqlDB.delete(SecureDatabaseHelper.TABLE_NAME, selection, selectionArgs);
                } else {
                    Log.d(TAG, "Query not supported for " + uri);
                }
            } catch (SecurityException e) {
                Log.w(TAG, new StringBuilder(e.getMessage()).append(", returning a null cursor.").append(": IGNORE this if the environment is not MWE v1 enabled.").toString());
            }

        }
        return retValue;
    }

    /**
     * Update is not supported.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Nothing is changed and 0 rows are reported for any input.
        int retValue = 0;

        return retValue;
    }

    /**
     * Queries the storage table for valid clients.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        Cursor retValue = null;
        // At KitKat and below, the method skips all checks and returns a null cursor.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            try {
                Context localContext = getLocalContext();
                String localCallingPackage = getLocalCallingPackage();
                if (!contentProviderUtil.isThisValidClient(localContext, uri, localCallingPackage)) {
                    Log.w(TAG, INVALID_CLIENT);
                    return null;
                }

                int uriType = uriMatcher.match(uri);

                if (uriType == STORAGE_CODE) {
                    SQLiteDatabase db = dbHelper.getReadableDatabase();
                    // Projection, selection and sort order come straight from the caller, with no
                    // grouping. The caller owns the returned cursor and must close it.
                    retValue = db.query(SecureDatabaseHelper.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
                } else {
                    Log.d(TAG, "Query not supported for " + uri);
                }
            } catch (SecurityException e) {
                Log.w(TAG, new StringBuilder(e.getMessage()).append(", returning a null cursor.").append(": IGNORE this if the environment is not MWE v1 enabled.").toString());
            }
        }
        return retValue;
    }

    /**
     * No MIME type is provided.
     */
    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }
}
