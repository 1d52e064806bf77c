/*
 * Stand-in for android.app.admin.HtcIfDevicePolicyManager (a hidden framework class of HTC devices, served
 * by no registry). The class is found on every device, so that its probe by name is no process-wide
 * decision; it opens on an HTC device only (standin.oem.SimulatedDevice), and elsewhere the app's
 * executor fails to start, as without the class. Like the device, it answers through the
 * com.htc.app.admin.dpm.action.DPM_ERROR_STATUS broadcast.
 */
package android.app.admin;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;

import com.htc.app.admin.EasAccountInfo;
import com.htc.app.admin.VpnConfigInfo;

import java.util.LinkedHashMap;
import java.util.Map;

import standin.oem.SimulatedDevice;

public class HtcIfDevicePolicyManager {
    private static final String ACTION = "com.htc.app.admin.dpm.action.DPM_ERROR_STATUS";
    private static final String CODE = "com.htc.app.admin.dpm.extra.ERROR_CODE";
    private static final Map<String, VpnConfigInfo> vpns = new LinkedHashMap<>();
    private static final Map<String, EasAccountInfo> accounts = new LinkedHashMap<>();
    private final Context context;

    public HtcIfDevicePolicyManager(Context context) {
        SimulatedDevice.require("htc");
        this.context = context.getApplicationContext();
    }

    public String getEdmVersion() {
        return "1.0";
    }

    public void addEasAccount(EasAccountInfo info) {
        boolean exists;
        synchronized (accounts) {
            exists = accounts.containsKey(info.emailAddress);
            accounts.put(info.emailAddress, info);
        }
        answer(new Intent(ACTION).putExtra(CODE, exists ? -202 : 1));
    }

    public void deleteEasAccount(String emailAddress) {
        boolean removed;
        synchronized (accounts) {
            removed = accounts.remove(emailAddress) != null;
        }
        answer(new Intent(ACTION).putExtra(CODE, removed ? 2 : -203));
    }

    public void addVPN(VpnConfigInfo info) {
        synchronized (vpns) {
            vpns.put(info.getConfigId(), info);
        }
        answer(new Intent(ACTION).putExtra(CODE, 5));
    }

    public void deleteVPN(VpnConfigInfo info) {
        VpnConfigInfo removed;
        synchronized (vpns) {
            removed = vpns.remove(info.getConfigId());
        }
        answer(new Intent(ACTION).putExtra(CODE, removed != null ? 6 : -402).putExtra(
                "com.htc.app.admin.dpm.extra.VPN_INFO", removed != null ? removed : info));
    }

    public VpnConfigInfo getVPNByConfigId(String configId) {
        VpnConfigInfo found;
        synchronized (vpns) {
            found = vpns.get(configId);
        }
        Intent status = new Intent(ACTION).putExtra(CODE, found != null ? 7 : -400);
        if (found != null) {
            status.putExtra("com.htc.app.admin.dpm.extra.VPN_INFO", found);
        }
        answer(status);
        return found;
    }

    /** the device's answer: 2 encryption active, 1 a screen lock is needed first (0 would be no SD card) */
    public int encryptSDcards() {
        if (!context.getSystemService(KeyguardManager.class).isDeviceSecure()) {
            return 1;
        }
        SimulatedDevice.record("HtcIfDevicePolicyManager", "encryptSDcards");
        return 2;
    }

    public void wipeAllSDcards() {
        SimulatedDevice.record("HtcIfDevicePolicyManager", "wipeAllSDcards");
        answer(new Intent(ACTION).putExtra(CODE, 0).putExtra("com.htc.app.admin.dpm.extra.STORAGE_PATH", "/sdcard"));
    }

    public void getActiveSyncDeviceId() {
        answer(new Intent(ACTION).putExtra(CODE, 3).putExtra("com.htc.app.admin.dpm.extra.ACTIVE_SYNC_DEVICE_ID",
                "HTC" + Integer.toHexString(context.getPackageName().hashCode()).toUpperCase()));
    }

    private void answer(Intent status) {
        status.setPackage(context.getPackageName());
        context.sendBroadcast(status);
    }
}
