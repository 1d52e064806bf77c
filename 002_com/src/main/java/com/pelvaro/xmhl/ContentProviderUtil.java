/*
 * Checks whether a package is signed with a known certificate, and queries a content provider so
 * that the provider client stays open exactly as long as the returned cursor. isThisValidClient
 * rejects null arguments and then defers to verifyPackageSignature, which reads the package's
 * signatures through PackageManager and compares the integers from Info.getSignatures with
 * XMHLConstants.knownSignatures. getQueryCursorForUri acquires a client, queries with no
 * projection or selection, and hands the client to a CursorWrapper that releases it on close.
 */
package com.pelvaro.xmhl;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.util.Log;

import java.util.List;

public class ContentProviderUtil {

    private static final String TAG = "XMHL:CPUtil";

    /**
     * Builds a fresh ContentProviderUtil on each call, so a subclass override of
     * verifyPackageSignature has no effect through this entry point.
     */
    @Deprecated
    public static boolean isValidClient(Context context, Uri uri, String packageName) {
        return new ContentProviderUtil().isThisValidClient(context, uri, packageName);
    }

    public boolean isThisValidClient(Context context, Uri uri, String packageName) {
        boolean isValidClient = false;
        // uri is only null-checked; the signature check itself never reads it.
        if (uri == null || context == null || packageName == null) {
            return false;
        }
        // Any exception from the lookup, runtime ones included, is logged and yields false.
        try {
            isValidClient = verifyPackageSignature(context, packageName);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return isValidClient;
    }

    protected boolean verifyPackageSignature(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        boolean valid = false;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (packageInfo != null) {
                // A null or empty signature array counts as unverified.
                if (packageInfo.signatures != null && packageInfo.signatures.length != 0) {
                    List<Integer> signatures = Info.getSignatures(packageInfo.signatures);
                    // valid turns true when any package value equals any known value; e.g. package
                    // values [7, 9] against known [9] match on 9.
                    for (int hashCode: signatures) {
                        for (int knownSignature: XMHLConstants.knownSignatures) {
                            if (hashCode == knownSignature) {
                                Log.i(TAG, "Got matching signature for " + packageName);
                                valid = true;
                                break;
                            }
                        }
                    }
                } else {
                    Log.d(TAG, "There are no package signatures at all in this context's PackageManager!");
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, e.getMessage());
        }
        return valid;

    }

    @SuppressWarnings("deprecation")
    public static void closeContentProviderClient( ContentProviderClient provider )
    {
        // ContentProviderClient.close exists from API 24; older releases offer only release.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N )
            provider.close();
        else
            provider.release();
    }

    Cursor getQueryCursorForUri( Context context, Uri uri )
    {
        ContentProviderClient contentProviderClient = null;
        Cursor cursor = null;
        try {
            // Acquiring returns null when no provider matches the URI, and the method then returns
            // null.
            contentProviderClient = context.getContentResolver().acquireContentProviderClient(uri);
            if (contentProviderClient == null) {
                return null;
            }
            cursor = contentProviderClient.query(uri, null, null, null, null);
            if (cursor != null) {
                // The wrapper now owns the client; nulling the local stops the finally block from
                // closing it under a live cursor.
                cursor = closeClientWithCursor(cursor, contentProviderClient);
                contentProviderClient = null;
            }
        } catch (RemoteException e) {
            // On a RemoteException the cursor stays null and the client is closed in finally.
            Log.w(TAG, "Received RemoteException from query for " + uri + ": IGNORE this if the environment is not MWE v1 enabled.");
        } finally {
            if( contentProviderClient != null )
                closeContentProviderClient(contentProviderClient);
        }

        return cursor;
    }

    private static Cursor closeClientWithCursor(Cursor cursor, final ContentProviderClient client) {
        return new CursorWrapper(cursor) {
            // Ensures repeated close calls release the client only once.
            private boolean clientClosed = false;

            @Override
            public void close() {
                super.close();
                if (!clientClosed) {
                    clientClosed = true;
                    closeContentProviderClient(client);
                }
            }
        };
    }

    // Every provider client is currently accepted.
    public static boolean isValidProvider(ContentProviderClient contentProviderClient) {
        return true;
    }
}
