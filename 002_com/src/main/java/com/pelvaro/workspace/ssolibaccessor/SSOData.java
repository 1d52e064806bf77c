package com.pelvaro.workspace.ssolibaccessor;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.util.Log;

public class SSOData {

    private static final String TAG = SSOData.class.getSimpleName();

    /**
     * Singleton instance holder
     */
    private static class LazyHolder {
        /**
         * Created on the first getInstance call; class initialization makes this thread-safe
         * without locking.
         */
        static final SSOData INSTANCE = new SSOData();
    }

    /**
     * Singleton instance
     *
     * @return SSOData Singleton instance
     */
    public static SSOData getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * Retrieves value for the given key from Receiver's SSOLibDataProvider by querying
     * content://com.pelvaro.client.Receiver.workspaceSSO.SSOLibDataProvider/<key>
     *
     * @return Value corresponding to the given key
     */
    private String getSSOValue(Context context, String key) {
        String value = null;
        // Each call gets a fresh builder, so setting the path here cannot leak into other
        // requests; path replaces the whole path with the key.
        Uri.Builder uriBuilder = getSSODataLibProviderBuilder();
        //Appending key to the content provider Uri
        uriBuilder.path(key);
        Uri uri = uriBuilder.build();

        ContentProviderClient client = null;
        Cursor cursor = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();

            client = contentResolver.acquireContentProviderClient(uri);
            if (client == null) {
                Log.w(TAG, "Failed to get ContentProviderClient for " + uri);
                // Null is returned when the provider is absent, the cursor is null or empty, or
                // any exception is thrown; callers cannot tell these cases apart from a stored
                // null.
                return null;
            }
            cursor = client.query(uri, null, null, null, null);
            if (cursor != null) {
                // Only the first row's "column1" is read; further rows are ignored.
                if (cursor.moveToFirst()) {
                    value = cursor.getString(cursor.getColumnIndex("column1"));
                } else {
                    Log.w(TAG, "Got empty cursor for " + uri);
                }
            } else {
                Log.w(TAG, "Got null cursor from " + uri);
            }
        } catch (RemoteException rex) {
            Log.e(TAG, "Received RemoteException while fetching uri: " + uri.toString(), rex);
        } catch (Exception ex) {
            Log.e(TAG, "Received Exception while fetching uri: " + uri.toString(), ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (client != null) {
                closeContentProviderClient(client);
            }
        }
        return value;
    }

    /**
     * Stores the given value under the given key in Receiver's SSOLibDataProvider by inserting into
     * content://com.pelvaro.client.Receiver.workspaceSSO.SSOLibDataProvider/<key>
     */
    private void setSSOValue(Context context, String key, String value) {
        // Reads and writes use distinct path names, e.g. getShareFileData and setShareFileData, so
        // renaming one side does not rename the other.
        Uri.Builder uriBuilder = getSSODataLibProviderBuilder();
        //Appending key to the content provider Uri
        uriBuilder.path(key);
        Uri uri = uriBuilder.build();

        ContentProviderClient contentProviderClient;
        ContentResolver contentResolver = context.getContentResolver();
        contentProviderClient = contentResolver.acquireContentProviderClient(uri);
        if (contentProviderClient == null) {
            Log.w(TAG, "Failed to get ContentProviderClient for " + uri);
            return;
        }
        ContentValues contentValues = new ContentValues();
        // The value always goes under column "key1"; the path, not the column, selects what is
        // written.
        contentValues.put("key1", value);
        try {
            // A failed insert is only logged; the caller gets no signal.
            contentProviderClient.insert(uri, contentValues);
        } catch (Exception ex) {
            Log.e(TAG, "Insertion failed for uri: " + uri, ex);
        }
        closeContentProviderClient(contentProviderClient);
    }

    /**
     * Gets athena primary token (stored by Receiver)
     *
     * @return athena primary token
     */
    public String getAthenaPrimaryToken(Context context) {
        return getSSOValue(context, "getAthenaPrimaryToken");
    }


    /**
     * Sets athena primary token
     *
     * @param athenaPrimaryToken athena primary token to be stored
     */
    public void setAthenaPrimaryToken(Context context, String athenaPrimaryToken) {
        setSSOValue(context, "setAthenaPrimaryToken", athenaPrimaryToken);
    }

    /**
     * Gets athena secondary token
     *
     * @return athena secondary token
     */
    public String getAthenaSecondaryTokenShareFile(Context context) {
        return getSSOValue(context, "getAthenaSecondaryTokenShareFile");
    }

    /**
     * Sets athena secondary token
     *
     * @param secondaryToken athena secondary token to be stored
     */
    public void setAthenaSecondaryTokenShareFile(Context context, String secondaryToken) {
        setSSOValue(context, "setAthenaSecondaryTokenShareFile", secondaryToken);
    }

    /**
     * Gets the athena auth domain.
     *
     * @return the athena auth domain
     */
    public String getAthenaAuthDomain(Context context) {
        return getSSOValue(context, "getAthenaAuthDomain");
    }

    /**
     * Sets the athena auth domain.
     *
     * @param athenaAuthDomain the athena auth domain to be stored in SSOLib
     */
    public void setAthenaAuthDomain(Context context, String athenaAuthDomain) {
        setSSOValue(context, "setAthenaAuthDomain", athenaAuthDomain);
    }

    /**
     * Gets ShareFile Data
     *
     * @return ShareFile Data
     */
    public String getShareFileData(Context context) {
        return getSSOValue(context, "getShareFileData");
    }

    /**
     * Sets ShareFile Data.
     *
     * @param shareFileData ShareFile Data
     */
    public void setShareFileData(Context context, String shareFileData) {
        setSSOValue(context, "setShareFileData", shareFileData);
    }

    /**
     * Gets active workspace store address.
     *
     * @return the active workspace store address
     */
    public String getActiveWorkspaceStoreAddress(Context context) {
        return getSSOValue(context, "getActiveWorkspaceStoreAddress");
    }

    /**
     * Sets active workspace store address.
     *
     * @param activeWorkspaceStoreAddress the active workspace store address
     */
    public void setActiveWorkspaceStoreAddress(Context context, String activeWorkspaceStoreAddress) {
        setSSOValue(context, "setActiveWorkspaceStoreAddress", activeWorkspaceStoreAddress);
    }

    /**
     * Asks SSOLibDataProvider to clear the workspace store data.
     *
     * @return number of rows deleted, or -1 on failure
     */
    public int clearWorkspaceStoreData(Context context) {
        // -1 means the provider was absent or a RemoteException occurred; other exceptions reach
        // the caller.
        int rowsDeleted = -1;
        Uri.Builder uriBuilder = getSSODataLibProviderBuilder();
        uriBuilder.path("clearWorkspaceStoreData");
        Uri uri = uriBuilder.build();
        ContentProviderClient contentProviderClient = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            contentProviderClient = contentResolver.acquireContentProviderClient(uri);
            if (contentProviderClient == null) {
                Log.w(TAG, "Failed to get ContentProviderClient for " + uri);
                return -1;
            }
            rowsDeleted = contentProviderClient.delete(uri, null, null);

        } catch (RemoteException remExcep) {
            Log.e(TAG, "Received RemoteException while clearing workspace store data.", remExcep);
        } finally {
            if (contentProviderClient != null) {
                closeContentProviderClient(contentProviderClient);
            }
        }
        return rowsDeleted;
    }

    /**
     * Gets <code>Uri.Builder</code> for Receiver's <code>SSOLibDataProvider</code>, the content provider used to read or
     * write the data of Receiver to/from SSOLib.
     */
    public Uri.Builder getSSODataLibProviderBuilder() {
        // A new builder is returned on every call, so callers may set the path without affecting
        // each other.
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority("com.pelvaro.client.Receiver.workspaceSSO.SSOLibDataProvider");
    }

    /**
     * ContentProviderClient.release is deprecated from API 24, so based on OS version
     * ContentProviderClient.close or ContentProviderClient.release will be called.
     *
     * @param client the client to close
     */
    public void closeContentProviderClient(ContentProviderClient client) {
        // Every caller checks the client for null before passing it here; VERSION_CODES.N is API
        // 24.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            client.close();
        } else {
            client.release();
        }
    }

}
