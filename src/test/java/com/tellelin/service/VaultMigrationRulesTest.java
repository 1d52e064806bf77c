package com.tellelin.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.androidkeystore.crypto.Utils;
import com.pelvaro.work.security.GenericSecretVault;
import com.pelvaro.work.security.SecretVaultUtil;
import com.tellelin.start.DeviceVaults;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * M9: when the upgrade check moves the 32-bit interim release's data into the vaults: only on a
 * 64-bit device; not after an upgrade that skipped the interim release (which also clears the
 * upgrade mark); after a 64-bit release only when its generic vault can't be opened.
 */
@RunWith(RobolectricTestRunner.class)
public class VaultMigrationRulesTest {

    @Test
    public void migrationOnlyFromTheInterimReleaseOrOverAVaultThatCannotBeOpened() {
        Context ctx = RuntimeEnvironment.getApplication();
        DeviceVaults.setDeviceId(ctx);
        // a device that has no vault yet (another test's may still be open in this process)
        SecretVaultUtil.wipeAndClearSecretVaults(ctx);
        WorkUtils.setFtuComplete(ctx, true);
        Utils.putString(Upgrade64bitHelper.getUpgradeSharedPreference(ctx), "username", "alice");
        Upgrade64bitHelper helper = new Upgrade64bitHelper(ctx);
        GenericSecretVault.wipe(ctx); // what an earlier test left in the process: no vault yet

        helper.handleVaultMigrate(ctx, 20, 6, 5, false);
        assertFalse(GenericSecretVault.exists(ctx));

        WorkUtils.setUpgradeFrom32Bit(ctx, true);
        helper.handleVaultMigrate(ctx, 20, 5, 0, true);
        assertFalse(GenericSecretVault.exists(ctx));
        assertFalse(WorkUtils.isUpgradeFrom32Bit(ctx));

        SecretVaultUtil.createSecretVaults(ctx);
        GenericSecretVault.setStringValue(ctx, "username", "bob");
        helper.handleVaultMigrate(ctx, 20, 7, 1, true);
        assertEquals("bob", GenericSecretVault.getStringValue(ctx, "username"));

        SecretVaultUtil.wipeAndClearSecretVaults(ctx);
        helper.handleVaultMigrate(ctx, 20, 7, 1, true);
        assertEquals("alice", GenericSecretVault.getStringValue(ctx, "username"));
    }
}
