package com.tellelin.monitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.evernote.android.job.JobManager;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.androidkeystore.crypto.Utils;
import com.pelvaro.work.security.EntropySecretVault;
import com.pelvaro.work.security.GenericSecretVault;
import com.tellelin.service.Upgrade64bitHelper;
import com.tellelin.start.DeviceVaults;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * M9: the app starts after an upgrade from the 32-bit interim release (20.6.5, as the app recorded it
 * in its "Version" preferences): Monitor's upgrade check asks the native library whether the device
 * is 64-bit and moves what the interim release kept in its upgrade preferences (encrypted with
 * AndroidKeyStore keys) into fresh secret vaults, then schedules the upgrade service.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeVaultMigrationTest {

    @Test
    public void upgradeFromThe32BitInterimReleaseMovesItsDataIntoTheVaults() throws Exception {
        Monitor app = (Monitor) RuntimeEnvironment.getApplication();
        DeviceVaults.setDeviceId(app);
        // what the interim release left: an enrolled, set-up install and its upgrade data
        app.getSharedPreferences("FileConn", Context.MODE_PRIVATE).edit().putString("ip", "127.0.0.1").commit();
        WorkUtils.setFtuComplete(app, true);
        app.getSharedPreferences("Version", 0).edit().putInt("versionMajor", 20).putInt("versionMinor", 6)
                .putInt("versionBuild", 5).putInt("versionCode", 2065).commit();
        SharedPreferences interim = Upgrade64bitHelper.getUpgradeSharedPreference(app);
        byte[] pinHash = {7, 1, 9, 3, (byte) 0xE9};
        byte[] pinHistory = new byte[700];
        pinHistory[699] = 42;
        Utils.putString(interim, "username", "alice");
        Utils.putByte(interim, "worxPinHash", pinHash);
        Utils.putLargeByte(interim, "worxPinHistory", pinHistory);

        // the new release is installed; the process starts again (no upgrade job left from before)
        JobManager.instance().cancelAllForTag("upgrade_service_job_onetime");
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        installed.versionName = "21.1.0";
        installed.versionCode = 2110;
        app.onCreate();

        assertEquals("alice", GenericSecretVault.getStringValue(app, "username"));
        assertArrayEquals(pinHash, EntropySecretVault.getValue(app, "worxPinHash"));
        assertArrayEquals(pinHistory, GenericSecretVault.getValue(app, "worxPinHistory"));
        assertFalse("no user entropy to ask for", WorkUtils.isUpgradeFrom32Bit(app));
        assertEquals("20.6.5.2065", Monitor.getPreviousVersion(app));
        assertFalse(JobManager.instance().getAllJobRequestsForTag("upgrade_service_job_onetime").isEmpty());
    }
}
