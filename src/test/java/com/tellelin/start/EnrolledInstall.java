package com.tellelin.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.security.GenericSecretVault;
import com.tellelin.communication.KernelService;
import com.tellelin.configuration.AdminFunction;

/**
 * An enrolled install as enrollment leaves it, for the agent's connect: device admin, enrolled, the server
 * 127.0.0.1:<port>/zdm without SSL, a configuration that stays connected and pings every second, the user in
 * the secret vault.
 */
public final class EnrolledInstall {
    private EnrolledInstall() {}

    public static void setUp(Context context, int port, String user) throws Exception {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(context, AdminFunction.class));
        WorkUtils.setMDMEnrolled(context, true);
        context.getSharedPreferences("FileConn", Context.MODE_PRIVATE).edit()
                .putString("ip", "127.0.0.1").putInt("port", port).putString("path", "/zdm")
                .putBoolean("usePortSSL", false).putBoolean("useCert", false).commit();
        context.getSharedPreferences("FileConfig", Context.MODE_PRIVATE).edit()
                .putInt("AlwaysOn", 1).putInt("pingDelay", 1).commit();
        KernelService.configChanged = true;
        DeviceVaults.setUp(context);
        GenericSecretVault.setStringValue(context, "username", user);
    }
}
