/*
 * Reports whether device storage encryption is active, using the status from DevicePolicyManager.
 * Only the statuses ACTIVE and ACTIVE_DEFAULT_KEY count as encrypted, so per-user encryption
 * reports false here.
 */
package com.tellelin.compatibility;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

import com.pelvaro.work.log.Logger;

public class Marshmallow {

    static Logger logger = Logger.getLogger("Marshmallow");

    public static boolean marshmallowIsStorageEncryptionActive(Context context) {
        // Stays false for any other status and whenever the query throws.
        boolean encrypted = false;
        try {
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            int storageStatus = devicePolicyManager.getStorageEncryptionStatus();
            logger.d("getStorageEncryptionStatus returns: " + storageStatus);
            if (storageStatus == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_DEFAULT_KEY
                    || storageStatus == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE) {
                encrypted = true;
            }
        } catch (Exception e) {
            // Encryption status is not guaranteed to be available, so catch all exceptions
            logger.e("Failed to get storage encryption status.",e);
        }
        return encrypted;
    }

}
