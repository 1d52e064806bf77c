/*
 * Stores strings, booleans, numbers and byte arrays in SharedPreferences encrypted with keys
 * obtained from one shared AndroidImpl, and reads them back. Each public put or get first requires
 * Util.ATLEAST_NOUGAT and non-null arguments, turns the value into a string, and dispatches on its
 * aes flag to an AES or RSA private helper; overloads without the flag use RSA, and the large
 * variants always use AES. The helpers catch every exception and return false or null, and getters
 * turn a null or empty result into the caller's default. Because the two helpers store different
 * layouts under the same key, a value must be read with the aes choice used to write it.
 */
package com.pelvaro.work.common.androidkeystore.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.pelvaro.work.common.androidkeystore.crypto.api.EncryptData;
import com.pelvaro.work.common.androidkeystore.crypto.api.EncryptKey;
import com.pelvaro.work.common.androidkeystore.crypto.implementation.AndroidImpl;
import com.pelvaro.work.log.Logger;
import com.tellelin.Util;
import com.tellelin.monitor.Monitor;

import kotlin.text.Charsets;

public class Utils {
    public static final String USER_ENTROPY = "userentropy";
    public static final String SHARED_PREF_DIRECTBOOT = "directbootsharedpref";
    public static final String SHARED_PREF_32BITINTERIM = "sharedpref32bitinterim";
    public static final String UTF8_CHARSET = "UTF-8";
    private static Logger logger = Logger.getLogger(Utils.class);
    /**
     * Single instance used by all private store and read helpers; obtainAESKey or obtainRSAKey is
     * called on it again on every store and every read.
     */
    private static AndroidImpl androidimpl = new AndroidImpl();

    /**
     * Throws instead of staying empty so that even a reflective call cannot create an instance.
     */
    private Utils() {
        // This constructor will not be called
        throw new IllegalStateException("Utility class");
    }

    /**
     * Encrypts the UTF-8 bytes of data with the AES key and writes two entries: Base64 ciphertext
     * under key and Base64 IV under key + "_IV", both of which readAESData needs. Returns false
     * without writing when the key is null or any step throws, and true once apply() has queued
     * the edit, which can be before it reaches disk.
     */
    private static boolean storeAESData(@NonNull SharedPreferences sharedPref, @NonNull String key, @NonNull String data) {
        boolean stored = false;
        // @NonNull is not enforced at run time, so nulls are checked here too.
        if (null != sharedPref && null != key && null != data) {
            try {
                EncryptKey aesKey = androidimpl.obtainAESKey();
                if (aesKey != null) {
                    //Encrypt the input using Android Keystore AES algorithm
                    EncryptData aesData = androidimpl.encryptAES(aesKey, data.getBytes(Utils.UTF8_CHARSET));
                    byte[] outEncodedBytes = aesData.getIv();
                    byte[] encryptedData = aesData.getBytes();
                    // Base64.DEFAULT inserts line breaks into long output; decoding with DEFAULT
                    // in readAESData accepts them.
                    String ivHolder = Base64.encodeToString(outEncodedBytes, Base64.DEFAULT);
                    String encryptedString = Base64.encodeToString(encryptedData, Base64.DEFAULT);
                    SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
                    sharedPrefEditor.putString(key, encryptedString);
                    sharedPrefEditor.putString(key + "_IV", ivHolder);
                    // Ciphertext and IV go through one editor, so they are applied together and an
                    // IV never lands without its ciphertext.
                    sharedPrefEditor.apply();
                    stored = true;
                }
            } catch (Exception e) {
                logger.e("Exception during storeData", e);
            }
        }
        return stored;
    }

    /**
     * Reverses storeAESData by decoding ciphertext and IV, decrypting with the AES key and
     * decoding UTF-8. Returns null if the key is null, if either entry is missing or empty
     * (getString falls back to ""), or if anything throws; an entry written by storeRSAData has no
     * "_IV" partner, so reading it here gives null.
     */
    private static String readAESData(@NonNull SharedPreferences sharedPref, @NonNull String key) {
        String retValue = null;
        if (null != sharedPref && null != key) {
            try {
                String storedEncodedValue = sharedPref.getString(key, "");
                String ivHolder = sharedPref.getString(key + "_IV", "");
                // Decoding runs before the emptiness check; an empty string decodes to an empty
                // array without throwing, and the check below then skips decryption.
                byte[] ivData = android.util.Base64.decode(ivHolder, android.util.Base64.DEFAULT);
                byte[] inputBytes = android.util.Base64.decode(storedEncodedValue, android.util.Base64.DEFAULT);
                EncryptData aesData = new EncryptData();
                aesData.setBytes(inputBytes);
                aesData.setIv(ivData);
                EncryptKey aesKey = androidimpl.obtainAESKey();
                if (null != aesKey
                        && !TextUtils.isEmpty(storedEncodedValue)
                        && !TextUtils.isEmpty(ivHolder)) {
                    //Decrypt the stored data using Android Keystore AES algorithm
                    byte[] returnedCleartext = androidimpl.decryptAES(aesKey, aesData);
                    retValue = new String(returnedCleartext, Utils.UTF8_CHARSET);
                }
            } catch (Exception e) {
                logger.e("Exception while reading data", e);
            }
        }
        return retValue;
    }

    /**
     * Checks against the shared instance used by the store and read helpers.
     */
    public static boolean isRSAKeyAvailable() {
        return isRSAKeyAvailable(androidimpl);
    }

    /**
     * True only when obtainRSAKey on the given instance returns a non-null key; an exception
     * counts as unavailable and is logged, and the result is logged at info level either way.
     */
    public static boolean isRSAKeyAvailable(AndroidImpl androidImpl) {

        boolean keyAvailable = false;
        try {
            EncryptKey rsaKey = androidImpl.obtainRSAKey();
            if (rsaKey != null) {
                keyAvailable = true;
            }
        } catch (Exception e) {
            logger.e("isRSAKeyAvailable() exception during RSA key check", e);
        }
        logger.i("isRSAKeyAvailable returning:" + keyAvailable);
        return keyAvailable;
    }

    /**
     * RSA counterpart of storeAESData: only the Base64 ciphertext is written under key, with no IV
     * entry, and any existing key + "_IV" entry is left as it is.
     */
    private static boolean storeRSAData(@NonNull SharedPreferences sharedPref, @NonNull String key, @NonNull String data) {
        boolean stored = false;
        if (null != sharedPref && null != key && null != data) {
            try {
                EncryptKey rsaKey = androidimpl.obtainRSAKey();
                if (rsaKey != null) {
                    //Encrypt the input using Android Keystore RSA algorithm
                    EncryptData rsaData = androidimpl.encryptRSA(rsaKey, data.getBytes(Utils.UTF8_CHARSET));
                    byte[] encryptedData = rsaData.getBytes();
                    String encryptedString = Base64.encodeToString(encryptedData, Base64.DEFAULT);
                    SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
                    sharedPrefEditor.putString(key, encryptedString);
                    sharedPrefEditor.apply();
                    stored = true;
                }
            } catch (Exception e) {
                logger.e("Exception during storeData", e);
            }
        }
        return stored;
    }

    /**
     * Decodes the entry under key and decrypts it with the RSA key; returns null when the entry is
     * absent or empty, when the key is null, or on any exception, for example ciphertext that
     * storeAESData wrote under the same key.
     */
    private static String readRSAData(@NonNull SharedPreferences sharedPref, @NonNull String key) {
        String retValue = null;
        if (null != sharedPref && null != key) {
            try {
                String storedEncodedValue = sharedPref.getString(key, "");
                byte[] inputBytes = android.util.Base64.decode(storedEncodedValue, android.util.Base64.DEFAULT);
                EncryptData rsaData = new EncryptData();
                rsaData.setBytes(inputBytes);
                EncryptKey rsaKey = androidimpl.obtainRSAKey();
                // Logged here because a null key otherwise falls through to a null result without
                // any exception log.
                if (rsaKey == null) {
                    logger.i("RSA Key is null");
                }
                if (null != rsaKey
                        && !TextUtils.isEmpty(storedEncodedValue)) {
                    //Decrypt the stored data using Android Keystore RSA algorithm
                    byte[] returnedCleartext = androidimpl.decryptRSA(rsaKey, rsaData);
                    retValue = new String(returnedCleartext, Utils.UTF8_CHARSET);
                }
            } catch (Exception e) {
                logger.e("Exception while reading data", e);
            }
        }
        return retValue;
    }

    /**
     * Returns the "directbootsharedpref" file from device-protected storage, which Android allows
     * reading before the user first unlocks the device. Returns null when Util.ATLEAST_NOUGAT is
     * false; every put or get in this class then returns false or the default, since each rejects
     * a null sharedPref.
     */
    public static SharedPreferences getDirectbootSharedPref() {
        if (Util.ATLEAST_NOUGAT) {
            Context appContext = Monitor.getAppContext();
            Context directbootContext = appContext.createDeviceProtectedStorageContext();
            return directbootContext.getSharedPreferences(Utils.SHARED_PREF_DIRECTBOOT, Context.MODE_PRIVATE);
        } else {
            return null;
        }
    }

    /**
     * The same aes value must later be passed to getString, since AES and RSA store different
     * layouts under the same key. Returns false without writing when the flag or any null check
     * fails.
     */
    public static boolean putString(@NonNull SharedPreferences sharedPref, @NonNull String key, @NonNull String data, boolean aes) {
        // Initially all the variables are validated.
        if (Util.ATLEAST_NOUGAT && null != sharedPref && null != key && null != data) {
            if (aes) {
                return storeAESData(sharedPref, key, data);
            } else {
                return storeRSAData(sharedPref, key, data);
            }
        } else {
            return false;
        }
    }

    /**
     * Uses RSA (aes false), as does every overload here without an aes parameter.
     */
    public static boolean putString(@NonNull SharedPreferences sharedPref, @NonNull String key, @NonNull String data) {
        return putString(sharedPref, key, data, false);
    }

    /**
     * A null or empty helper result gives defaultValue, so a stored empty string reads back as
     * defaultValue rather than ""; defaultValue itself may be null.
     */
    public static String getString(@NonNull SharedPreferences sharedPref, @NonNull String key, String defaultValue, boolean aes) {
        // Initially all the variables are validated.
        if (Util.ATLEAST_NOUGAT && null != sharedPref && null != key) {
            String retValue;
            if (aes) {
                retValue = readAESData(sharedPref, key);
            } else {
                retValue = readRSAData(sharedPref, key);
            }
            if (TextUtils.isEmpty(retValue))
                retValue = defaultValue;
            return retValue;
        } else {
            return defaultValue;
        }
    }

    public static String getString(@NonNull SharedPreferences sharedPref, @NonNull String key, String defaultValue) {
        return getString(sharedPref, key, defaultValue, false);
    }

    /**
     * Stores the text "true" or "false" for getBoolean to parse back.
     */
    public static boolean putBoolean(@NonNull SharedPreferences sharedPref, @NonNull String key, boolean data, boolean aes) {
        // Initially all the variables are validated.
        if (Util.ATLEAST_NOUGAT && null != sharedPref && null != key) {
            if (aes) {
                return storeAESData(sharedPref, key, Boolean.toString(data));
            } else {
                return storeRSAData(sharedPref, key, Boolean.toString(data));
            }
        } else {
            return false;
        }
    }

    public static boolean putBoolean(@NonNull SharedPreferences sharedPref, @NonNull String key, boolean data) {
        return putBoolean(sharedPref, key, data, false);
    }

    public static boolean getBoolean(@NonNull SharedPreferences sharedPref, @NonNull String key, boolean defaultValue, boolean aes) {
        // Initially all the variables are validated.
        if (Util.ATLEAST_NOUGAT && null != sharedPref && null != key) {
            String retValue;
            if (aes) {
                retValue = readAESData(sharedPref, key);
            } else {
                retValue = readRSAData(sharedPref, key);
            }
            if (TextUtils.isEmpty(retValue)) {
                return defaultValue;
            } else {
                // Boolean.parseBoolean ignores case and yields false for any text other than
                // "true", so a decrypted value that is not a boolean reads as false, not as
                // defaultValue.
                return Boolean.parseBoolean(retValue);
            }
        } else {
            return defaultValue;
        }
    }

    public static boolean getBoolean(@NonNull SharedPreferences sharedPref, @NonNull String key, boolean defaultValue) {
        return getBoolean(sharedPref, key, defaultValue, false);
    }

    /**
     * Bytes become a string through convertByteToString, one char per byte, and that string is
     * then encrypted as UTF-8. An empty array is stored as "" and so reads back as defaultValue.
     */
    public static boolean putByte(@NonNull SharedPreferences sharedPref, @NonNull String key, byte[] data, boolean aes) {
        // Initially all the variables are validated.
        if (Util.ATLEAST_NOUGAT && null != sharedPref && null != key && null != data) {
            if (aes) {
                return storeAESData(sharedPref, key, convertByteToString(data));
            } else {
                return storeRSAData(sharedPref, key, convertByteToString(data));
            }
        } else {
            return false;
        }
    }

    public static boolean putByte(@NonNull SharedPreferences sharedPref, @NonNull String key, byte[] data) {
        return putByte(sharedPref, key, data, false);
    }

    public static byte[] getByte(@NonNull SharedPreferences sharedPref, @NonNull String key, byte[] defaultValue, boolean aes) {
        // Initially all the variables are validated.
        if (Util.ATLEAST_NOUGAT && null != sharedPref && null != key) {
            String retValue;
            if (aes) {
                retValue = readAESData(sharedPref, key);
            } else {
                retValue = readRSAData(sharedPref, key);
            }
            if (TextUtils.isEmpty(retValue)) {
                return defaultValue;
            } else {
                // convertStringToByte undoes the one-char-per-byte mapping and returns the
                // original bytes.
                return convertStringToByte(retValue);
            }
        } else {
            return defaultValue;
        }
    }

    public static byte[] getByte(@NonNull SharedPreferences sharedPref, @NonNull String key, byte[] defaultValue) {
        return getByte(sharedPref, key, defaultValue, false);
    }

    /**
     * Always takes the AES path, so the value must be read with getLargeByte or an aes=true
     * getter, not with the RSA-default getByte.
     */
    public static boolean putLargeByte(@NonNull SharedPreferences sharedPref, @NonNull String key, byte[] data) {
        // Initially all the variables are validated.
        if (Util.ATLEAST_NOUGAT && null != sharedPref && null != key && null != data) {
            return storeAESData(sharedPref, key, convertByteToString(data));
        } else {
            return false;
        }
    }

    /**
     * AES-only counterpart of getByte; an empty, missing or unreadable entry gives defaultValue.
     */
    public static byte[] getLargeByte(@NonNull SharedPreferences sharedPref, @NonNull String key, byte[] defaultValue) {
        // Initially all the variables are validated.
        if (Util.ATLEAST_NOUGAT && null != sharedPref && null != key) {
            String retValue;
            retValue = readAESData(sharedPref, key);
            if (TextUtils.isEmpty(retValue)) {
                return defaultValue;
            } else {
                return convertStringToByte(retValue);
            }
        } else {
            return defaultValue;
        }
    }

    /**
     * AES-only like putLargeByte, but for strings; pair it with getlargeString or getString with
     * aes true.
     */
    public static boolean putlargeString(@NonNull SharedPreferences sharedPref, @NonNull String key, @NonNull String data) {
        // Initially all the variables are validated.
        if (Util.ATLEAST_NOUGAT && null != sharedPref && null != key && null != data) {
            return storeAESData(sharedPref, key, data);
        } else {
            return false;
        }
    }

    public static String getlargeString(@NonNull SharedPreferences sharedPref, @NonNull String key, String defaultValue) {
        // Initially all the variables are validated.
        if (Util.ATLEAST_NOUGAT && null != sharedPref && null != key) {
            String retValue;
            retValue = readAESData(sharedPref, key);
            if (TextUtils.isEmpty(retValue))
                retValue = defaultValue;
            return retValue;
        } else {
            return defaultValue;
        }
    }

    public static String convertByteToString(byte[] data) {
        String retValue = null;
        if (data != null) {
            retValue = new String(data, Charsets.ISO_8859_1);
        }
        return retValue;
    }

    /**
     * Inverse of convertByteToString; every char of a string it produced is below 256 and
     * survives. Chars above 255 in other strings each become '?', the ISO-8859-1 replacement byte.
     */
    public static byte[] convertStringToByte(String data) {
        byte[] retValue = null;
        if (data != null) {
            retValue = data.getBytes(Charsets.ISO_8859_1);
        }
        return retValue;
    }

    /**
     * Stores the decimal text from Integer.toString, for example -42 as "-42".
     */
    public static boolean putInt(@NonNull SharedPreferences sharedPref, @NonNull String key, int data, boolean aes) {
        // Initially all the variables are validated.
        if (Util.ATLEAST_NOUGAT && null != sharedPref && null != key) {
            if (aes) {
                return storeAESData(sharedPref, key, Integer.toString(data));
            } else {
                return storeRSAData(sharedPref, key, Integer.toString(data));
            }
        } else {
            return false;
        }
    }

    public static boolean putInt(@NonNull SharedPreferences sharedPref, @NonNull String key, int data) {
        return putInt(sharedPref, key, data, false);
    }

    public static int getInt(@NonNull SharedPreferences sharedPref, @NonNull String key, int defaultValue, boolean aes) {
        // Initially all the variables are validated.
        if (Util.ATLEAST_NOUGAT && null != sharedPref && null != key) {
            String retValue;
            if (aes) {
                retValue = readAESData(sharedPref, key);
            } else {
                retValue = readRSAData(sharedPref, key);
            }
            if (TextUtils.isEmpty(retValue)) {
                return defaultValue;
            } else {
                // parseInt is outside any catch, so a decrypted value that is not a decimal int
                // throws NumberFormatException to the caller instead of returning defaultValue;
                // for example putLong with 3000000000 stores "3000000000", which is beyond the int
                // range.
                return Integer.parseInt(retValue);
            }
        } else {
            return defaultValue;
        }
    }

    public static int getInt(@NonNull SharedPreferences sharedPref, @NonNull String key, int defaultValue) {
        return getInt(sharedPref, key, defaultValue, false);
    }

    /**
     * data is a boxed Long, so null is rejected by the check before Long.toString unboxes it.
     */
    public static boolean putLong(@NonNull SharedPreferences sharedPref, @NonNull String key, Long data, boolean aes) {
        // Initially all the variables are validated.
        if (Util.ATLEAST_NOUGAT && null != sharedPref && null != key && null != data) {
            if (aes) {
                return storeAESData(sharedPref, key, Long.toString(data));
            } else {
                return storeRSAData(sharedPref, key, Long.toString(data));
            }
        } else {
            return false;
        }
    }

    public static boolean putLong(@NonNull SharedPreferences sharedPref, @NonNull String key, Long data) {
        return putLong(sharedPref, key, data, false);
    }

    public static long getLong(@NonNull SharedPreferences sharedPref, @NonNull String key, long defaultValue, boolean aes) {
        // Initially all the variables are validated.
        if (Util.ATLEAST_NOUGAT && null != sharedPref && null != key) {
            String retValue;
            if (aes) {
                retValue = readAESData(sharedPref, key);
            } else {
                retValue = readRSAData(sharedPref, key);
            }
            if (TextUtils.isEmpty(retValue)) {
                return defaultValue;
            } else {
                // As in getInt, a parseLong failure reaches the caller instead of returning
                // defaultValue.
                return Long.parseLong(retValue);
            }
        } else {
            return defaultValue;
        }
    }

    public static long getLong(@NonNull SharedPreferences sharedPref, @NonNull String key, long defaultValue) {
        return getLong(sharedPref, key, defaultValue, false);
    }
}
