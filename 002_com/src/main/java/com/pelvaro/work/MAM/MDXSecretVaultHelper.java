/*
 * Exposes the secret vaults to callers through IMDXSecretVault. Most methods pass the call
 * straight to GenericSecretVault or EntropySecretVault. The upgrade is gated on granted
 * permissions, and the user-entropy vault state is reported as a numeric code. No state is held
 * apart from the logger.
 */
package com.pelvaro.work.MAM;

import android.content.Context;

import com.pelvaro.mdx.agent.interfaces.IMDXSecretVault;
import com.pelvaro.work.common.permissions.PermissionUtil;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.security.EntropySecretVault;
import com.pelvaro.work.security.GenericSecretVault;
import com.pelvaro.work.security.SecretVaultUtil;
import com.tellelin.monitor.Monitor;

public class MDXSecretVaultHelper implements IMDXSecretVault {
    private static final Logger m_logger = Logger.getLogger(MDXSecretVaultHelper.class);

    /**
     * Returns false and skips the upgrade when the required permissions are missing. Otherwise it
     * runs the check-and-upgrade and returns true, whether or not an upgrade was actually needed.
     */
    @Override
    public boolean upgradeSecretVault(Context context) {
        m_logger.d("upgradeSecretVault");

        PermissionUtil permissionUtil = new PermissionUtil();
        if (permissionUtil.isRequiredPermissionsGranted(context)) {
            SecretVaultUtil.checkAndPerformSecretVaultUpgrade(context);
        } else {
            m_logger.w(
                "upgradeSecretVault: We don't have the permissions yet, so will skip the upgrade vault.");
            return false;
        }

        return true;
    }

    @Override
    public boolean getUserEntropyEnabled() {
        m_logger.d("getUserEntropyEnabled");
        // Reads from the application context obtained from Monitor, since this method takes no
        // context.
        return GenericSecretVault.getUserEntropyEnabled(Monitor.getAppContext());
    }

    @Override
    public String getGenericVaultString(Context context, String key) {
        return GenericSecretVault.getStringValue(context, key);
    }

    @Override
    public byte[] getGenericVaultValue(Context context, String key) {
        return GenericSecretVault.getValue(context, key);
    }

    @Override
    public boolean deleteGenericVaultItem(Context context, String key) {
        return GenericSecretVault.deleteItem(context, key);
    }

    @Override
    public boolean isEntropySercretVaultOpen() {
        return EntropySecretVault.isOpen();
    }

    @Override
    public boolean setGenericVaultString(Context context, String key, String value) {
        return GenericSecretVault.setStringValue(context, key, value);
    }

    @Override
    public boolean setGenericVaultValue(Context context, String key, byte[] value) {
        return GenericSecretVault.setValue(context, key, value);
    }

    // Checks UE Vault status
    @Override
    public int getUEVaultStatus(Context context) {
        int ueVaultStatus = 0;
        try {
            if (!GenericSecretVault.getUserEntropyEnabled(context)) {
                // UE Vault is not enabled
                ueVaultStatus = 2;
            } else if (EntropySecretVault.isOpen()) {
                // UE Vault is open
                ueVaultStatus = 3;
            } else {
                // UE Vault is closed
                ueVaultStatus = 4;
            }
            m_logger.d("UE Vault Status check = " + ueVaultStatus);
        } catch (Exception e) {
            ueVaultStatus = 0;
            m_logger.e("Unexpected exception from UE Vault Status check = " + e.getMessage());
        }
        return ueVaultStatus;
    }

    // Get app policies from secret vault
    public static String getAppPolicies(Context context, String packageName) {

        return GenericSecretVault.getStringValue(Monitor.getAppContext(),
            "MAM-app-policies-" + packageName);
    }
}
