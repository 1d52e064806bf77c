package com.pelvaro.work.security;

import android.content.Context;
import android.util.Base64;

import com.pelvaro.work.log.Logger;
import com.tellelin.Util;

import java.security.MessageDigest;

/**
 * WorkSpace Base Entropy API.
 */
public class DeviceEntropy {
    private static Logger logger = new Logger("DeviceEntropy");
    private static MessageDigest digest = null;

    /**
     * Get device entropy for a given salt and seed.
     * It combines the salt with the device id and hashes the result to generate a password, then
     * appends the seed to that password and returns the resultant array of char's.
     *
     * @param context  from which to get the unique device id
     * @param salt  from which to generate the password
     * @param seed  appended to the password
     * @return entropy as a char[]
     */
    public static char[] getEntropy(Context context, String salt, char[] seed) {
        char[] password = getPassword(context, salt);
        return combine(password, seed);
    }

    /**
     * Used to return the password portion of the entropy.
     */
    private static char[] getPassword(Context context, String seed) {
        String password = "" + seed;
        try {
            String deviceId = Util.getUniqueId(context);
            password = password + deviceId;
            synchronized (DeviceEntropy.class) {
                if (digest == null) {
                    digest = MessageDigest.getInstance("SHA-256");
                }
                password = Base64.encodeToString(digest.digest(password.getBytes()), Base64.DEFAULT);
            }
            return password.toCharArray();
        } catch (Exception e) {
            logger.e("Failed to get device entropy", e);
            return password.toCharArray();
        }
    }

    private static char[] combine(char[] a, char[] b) {
        char[] dest = new char[a.length + b.length];
        System.arraycopy(a, 0, dest, 0, a.length);
        System.arraycopy(b, 0, dest, a.length, b.length);
        return dest;
    }
}
