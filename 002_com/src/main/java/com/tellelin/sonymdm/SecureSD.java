/*
 * Wraps Sony SecureStorage for SD card encryption. isEncrypted reports true only for status 2. Any
 * other status, and any Throwable, gives false. encrypt asks for encryption as the admin
 * component, treats a result of 0 as failure, and turns non-Exception throwables into an
 * Exception.
 */
package com.tellelin.sonymdm;

import android.content.ComponentName;
import android.content.Context;

import com.pelvaro.work.log.Logger;
import com.sonymobile.enterprise.SecureStorage;
import com.tellelin.configuration.AdminFunction;

public class SecureSD {
    private static Logger logger = Logger.getLogger("sonymdm.SecureSD");

    /**
     * Returns true if external storage encryption is on
     */
    public static boolean isEncrypted(Context aContext) {
        try {
            SecureStorage s = new SecureStorage(aContext);
            if (s.getSdcardEncryptionStatus() == 2) {
                return true;
            }
        } catch(Exception e) { logger.w("isEncrypted", e);
        } catch(Throwable e) {logger.d(e.getMessage());

        }

        return false;
    }

    /**
     * Enables external storage encryption.
     */
    public static void encrypt(Context aContext) throws Exception {
        try {
            SecureStorage s = new SecureStorage(aContext);
            int res = s.setSdcardEncryption(new ComponentName(aContext, AdminFunction.class), true);

            if (res==0) {
                throw new Exception("SD encryption failed.");
            }
        } catch(Exception e) { throw e;

        } catch(Throwable e) { logger.d(e.getMessage());
            // This catches errors such as a linkage failure when the Sony class or method is
            // absent on the device.
            throw new Exception("Missing Sony MDM method.");
        }
    }
}
