package com.pelvaro.work.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tellelin.start.DeviceVaults;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** V6: the secret vaults, kept by the native crypto library's stand-in (stubs/native). */
@RunWith(RobolectricTestRunner.class)
public class SecretVaultTest {

    @Test
    public void anItemStoredUnderTheUsersPinIsReadBackWithItAndTheWrongPinIsRefused() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DeviceVaults.setDeviceId(context);
        byte[] secret = "agent-password".getBytes("UTF8");

        assertTrue(GenericSecretVault.create(context));
        assertTrue(EntropySecretVault.create(context));
        assertTrue(EntropySecretVault.setValue(context, EntropySecretVault.AD_UNIQUE_KEY_PLAIN_TEXT, secret));
        assertTrue(EntropySecretVault.setUserEntropy(context, "2580".toCharArray()));
        assertTrue(GenericSecretVault.getUserEntropyEnabled(context));

        assertFalse(EntropySecretVault.open(context, "1111".toCharArray()));
        assertTrue(EntropySecretVault.open(context, "2580".toCharArray()));
        assertArrayEquals(secret, EntropySecretVault.getValue(context, EntropySecretVault.AD_UNIQUE_KEY_PLAIN_TEXT));
    }

    @Test
    public void aPinThatCouldNotReKeyTheVaultLeavesUserEntropyOff() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DeviceVaults.setDeviceId(context);
        assertTrue(GenericSecretVault.create(context));
        assertFalse(GenericSecretVault.getUserEntropyEnabled(context));

        // no entropy vault to re-key under the PIN
        assertFalse(EntropySecretVault.setUserEntropy(context, "2580".toCharArray()));
        assertFalse(GenericSecretVault.getUserEntropyEnabled(context));
    }

    @Test
    public void creatingTheVaultAgainLeavesTheExistingOneReadable() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DeviceVaults.setDeviceId(context);
        byte[] secret = "store-password".getBytes("UTF8");
        assertTrue(GenericSecretVault.create(context));
        assertTrue(GenericSecretVault.setValue(context, "kept", secret));

        assertFalse(GenericSecretVault.create(context));
        assertTrue(GenericSecretVault.open(context));
        assertArrayEquals(secret, GenericSecretVault.getValue(context, "kept"));
    }

    @Test
    public void aPinChangeNeedsTheCurrentPinADowngradeGoesBackToTheDeviceAndAWipedVaultIsGone() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DeviceVaults.setDeviceId(context);
        byte[] secret = {4, 8, 15, 16, 23, 42};
        assertTrue(GenericSecretVault.create(context));
        assertTrue(EntropySecretVault.create(context));
        assertTrue(EntropySecretVault.setValue(context, EntropySecretVault.WORXPIN_HASH, secret));
        assertTrue(EntropySecretVault.setUserEntropy(context, "2580".toCharArray()));

        assertFalse(EntropySecretVault.update(context, "1111".toCharArray(), "3690".toCharArray()));
        assertTrue(EntropySecretVault.update(context, "2580".toCharArray(), "3690".toCharArray()));
        assertFalse(EntropySecretVault.open(context, "2580".toCharArray()));
        assertTrue(EntropySecretVault.open(context, "3690".toCharArray()));

        assertTrue(EntropySecretVault.downgrade(context, "3690".toCharArray()));
        assertFalse(GenericSecretVault.getUserEntropyEnabled(context));
        assertTrue(EntropySecretVault.open(context));
        assertArrayEquals(secret, EntropySecretVault.getValue(context, EntropySecretVault.WORXPIN_HASH));

        assertTrue(EntropySecretVault.exists(context));
        assertTrue(EntropySecretVault.wipe(context));
        assertFalse(EntropySecretVault.exists(context));
        assertFalse(EntropySecretVault.open(context));
    }

    @Test
    public void wipingTheVaultsAsTheAccountIsDeletedLeavesTheEntropyVaultClosed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DeviceVaults.setUp(context);
        assertTrue(EntropySecretVault.isOpen());

        SecretVaultUtil.wipeSecretVaults(context);
        assertFalse(EntropySecretVault.isOpen());
    }
}
