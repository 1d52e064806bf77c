package com.pelvaro.xmhl;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Encrypts and persists data to Receiver and SecureHub
 * 
 */

public class SecureStorage {

    /**
     * These type numbers are the keys stored in COLUMN_TYPE of both providers. An existing number
     * must never be reassigned to a different class, and new types need new numbers.
     */
    protected static final int AUTH_INFO_OBJ = 1;
    protected static final int SFAAS_STORE_URL = 2;

    protected static final int SECUREHUB_MOBILE_APP_AGGREGATION = 3;

    protected static final int XMS_HOST = 4;
    protected static final int WORKSPACE_MOBILE_APP_AGGREGATION = 5;
    protected static final int ATHENA_TOKEN_DURATION = 6;

    /**
     * Every write goes to both RECEIVER_PATH and SECURE_HUB_PATH. Reads try RECEIVER_PATH first.
     */
    private static final String RECEIVER_PATH = "content://com.pelvaro.xmhl.receiver/storage";
    private static final String SECURE_HUB_PATH = "content://com.pelvaro.xmhl.securehub/storage";

    private static final String TAG = "XMHL:SecureStorage";

    private static final String TABLE_NAME = "storage";
    private static final String COLUMN_TYPE = "type";
    private static final String COLUMN_DATA = "data";

    /**
     * Used both to select and to delete rows. The type number is passed as a string argument, for
     * example "1" for AUTH_INFO_OBJ.
     */
    private static final String QUERY_CLAUSE = COLUMN_TYPE + " = ?";
    private static final String[] QUERY_COLUMNS = new String[] { COLUMN_DATA };

    public static class AuthInfo implements Serializable {
        /**
         * Objects are stored in Java serialized form. Keep this value and the field layout
         * compatible with what is already stored, or getAuthInfo returns null for old entries.
         */
        private static final long serialVersionUID = 1;

        public String server; // the server address
        public String user; // the user name
        public String storeId; // the store ID

        /**
         * This is an instance field, so it is serialized with the object and is part of the stored
         * format.
         */
        private final int type = AUTH_INFO_OBJ;

        public AuthInfo(String server, String user, String storeId) {
            this.server = server;
            this.user = user;
            this.storeId = storeId;
        }
    }

    /**
     * Encrypts and persists the authentication info with trimmed server and user.
     * 
     * @param context
     *            Context used to get content resolver.
     * @param authInfo
     *            Authentication info to persist.
     */
    protected static void setAuthInfo(final Context context, final AuthInfo authInfo) {
        // server and user must be non-null because they are trimmed; storeId is stored as given. A
        // new AuthInfo is built, so the caller's object keeps its untrimmed values.
        setObject(context, AUTH_INFO_OBJ,
                new AuthInfo(authInfo.server.trim(), authInfo.user.trim(), authInfo.storeId));
    }

    /**
     * Reads and decrypts the authentication info from storage.
     * 
     * @param context
     *            Context used to get content resolver.
     * @return Authentication info.
     */
    protected static AuthInfo getAuthInfo(final Context context) {
        // Returns null when neither provider has an entry, or when decryption or deserialization
        // fails. An entry of another class stored under AUTH_INFO_OBJ throws ClassCastException
        // here.
        return (AuthInfo) SecureStorage.getObject(context, AUTH_INFO_OBJ);
    }

    /**
     * Removes the object of the given type from storage.
     * 
     * @param context
     *            Context used to get content resolver
     * @param value
     *            type of the object to remove.
     */
    protected void removeObject(final Context context, final int value) {
        // Deletes from each provider independently. A missing or rejected provider is skipped
        // without an error.
        clearBytes(context, Uri.parse(RECEIVER_PATH), value);
        clearBytes(context, Uri.parse(SECURE_HUB_PATH), value);
    }

    /**
     * Encrypts and persists the object.
     * 
     * @param context
     *            Context used to get content resolver.
     * @param value
     *            type of the object to persist.
     * @param object
     *            Object to persist.
     */

    public static void setObject(final Context context, final int value, final Serializable object) {
        // Encrypted once, so both providers receive identical bytes.
        byte[] data = Crypto.encrypt(SecureStorage.objectToBytes(object));
        // Write failures are only logged, so one provider can end up holding a newer value than
        // the other. getObject then still prefers RECEIVER_PATH.
        SecureStorage.persistBytes(context, Uri.parse(RECEIVER_PATH), value, data);
        SecureStorage.persistBytes(context, Uri.parse(SECURE_HUB_PATH), value, data);

    }

    /**
     * Reads and decrypts the object from storage.
     * 
     * @param context
     *            Context used to get content resolver.
     * @param value
     *            type of the object to read.
     * @return Decrypted object.
     */

    public static Object getObject(final Context context, final int value) {
        byte[] result = SecureStorage.fetchBytes(context, Uri.parse(RECEIVER_PATH), value);
        if (result == null) {
            // The fallback runs only when the first provider yields nothing: it is absent or
            // rejected, it has no row, or the query threw. It does not run when that provider's
            // data fails to decrypt or deserialize.
            result = SecureStorage.fetchBytes(context, Uri.parse(SECURE_HUB_PATH), value);

            if (result == null) {
                return null;
            }
        }
        return SecureStorage.bytesToObject(Crypto.decrypt(result));
    }

    /**
     * Converts object into byte stream.
     * 
     * @param object
     *            Object to convert.
     * @return Byte stream of input object.
     */
    private static byte[] objectToBytes(final Serializable object) {
        // Returns null if serialization throws, for example when a field holds a non-serializable
        // value.
        byte[] bytes = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bos);
            out.writeObject(object);
            out.flush();
            bytes = bos.toByteArray();
        } catch (Exception e) {
            Log.w(SecureStorage.TAG, "objectToBytes() failed: " + XMHLConstants.IGNORE_IF_NOT_MWEV1);
        }
        return bytes;
    }

    /**
     * Converts byte stream into object.
     * 
     * @param bytes
     *            Byte stream that needs to be converted.
     * @return Object from byte stream.
     */
    private static Object bytesToObject(final byte[] bytes) {
        // Returns null for null input or any read failure, so callers cannot tell a missing entry
        // from an unreadable one.
        Object object = null;
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
            ObjectInputStream in = new ObjectInputStream(bis);
            object = in.readObject();
        } catch (Exception e) {
            Log.w(SecureStorage.TAG, "bytesToObject() failed: " + XMHLConstants.IGNORE_IF_NOT_MWEV1);
        }
        return object;
    }

    /**
     * Stores the byte array into storage.
     * 
     * @param context
     *            Context used to get content resolver.
     * @param uri
     *            Value of the URI.
     * @param value
     *            Type of the stored value.
     * @param bytes
     *            Byte array of value to be stored.
     */
    private static void persistBytes(final Context context, final Uri uri, final int value, final byte[] bytes) {

        // acquireContentProviderClient returns null when no provider is registered for the URI,
        // and the write is then skipped.
        final ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(uri);

        if (client != null) {

            // Providers that fail isValidProvider are never written to, but their client is still
            // released.
            if (!ContentProviderUtil.isValidProvider(client)) {
                ContentProviderUtil.closeContentProviderClient(client);
                return;
            }

            final ContentValues values = new ContentValues();
            values.put(SecureStorage.COLUMN_TYPE, value);
            values.put(SecureStorage.COLUMN_DATA, bytes);
            try {
                // Insert exceptions are caught, so the client is always released below.
                client.insert(uri, values);
            } catch (Exception e) {
                Log.w(SecureStorage.TAG, "persistBytes failed: " + XMHLConstants.IGNORE_IF_NOT_MWEV1);
            }
            ContentProviderUtil.closeContentProviderClient(client);
        }
    }

    /**
     * Reads the byte array from storage.
     * 
     * @param context
     *            Context used to get content resolver.
     * @param uri
     *            Value of the URI.
     * @param value
     *            Type of the value to be read.
     * @return Byte array of value read from storage.
     */

    private static byte[] fetchBytes(final Context context, final Uri uri, final int value) {

        byte[] result = null;
        final ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(uri);
        if (client != null) {

            if (!ContentProviderUtil.isValidProvider(client)) {
                ContentProviderUtil.closeContentProviderClient(client);
                return null;
            }

            try {
                Cursor cursor = client.query(uri, SecureStorage.QUERY_COLUMNS, SecureStorage.QUERY_CLAUSE,
                        new String[] { String.valueOf(value) }, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        // Only the first matching row is read if the provider returns several.
                        result = cursor.getBlob(cursor.getColumnIndex(COLUMN_DATA));
                    }
                    cursor.close();
                }
            } catch (Exception e) {
                Log.w(SecureStorage.TAG, "fetchBytes failed: " + XMHLConstants.IGNORE_IF_NOT_MWEV1);
            }
            ContentProviderUtil.closeContentProviderClient(client);
        }

        return result;
    }

    /**
     * Removes the data from storage.
     * 
     * @param context
     *            Context used to get content resolver.
     * @param uri
     *            Value of the URI.
     * @param value
     *            Type of the value to be removed.
     */
    private void clearBytes(final Context context, final Uri uri, final int value) {
        final ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(uri);
        if (client != null) {

            if (!ContentProviderUtil.isValidProvider(client)) {
                ContentProviderUtil.closeContentProviderClient(client);
                return;
            }

            try {
                final int rowsDeleted = client.delete(uri, SecureStorage.QUERY_CLAUSE,
                        new String[] { String.valueOf(value) });
                Log.d(TAG, rowsDeleted + " rows deleted for Uri: " + uri);
            } catch (Exception e) {
                Log.w(SecureStorage.TAG, "Delete failed: " + XMHLConstants.IGNORE_IF_NOT_MWEV1);
            }
            ContentProviderUtil.closeContentProviderClient(client);
        }
    }

    /**
     * Returns the receiver storage path.
     * 
     */
    protected static String getReceiverStoragePath() {
        return RECEIVER_PATH;
    }

    /**
     * Returns the secure hub storage path.
     * 
     */

    protected static String getSecureHubStoragePath() {
        return SECURE_HUB_PATH;
    }
}
