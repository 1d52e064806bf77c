package com.cisco.anyconnect.vpn.android.process;

import com.cisco.anyconnect.vpn.jni.ACEnv;

/**
 * Sets the process environment that the native VPN API reads when it is attached: where the
 * installed native components keep their data.
 */
public final class ACAndroidEnv
{
    public static final String ENV_DATA_DIR = "VPN_DATA_DIR";

    private ACAndroidEnv()
    {
    }

    public static void SetVpnApiEnv(String nativeComponentDataDir) throws Exception
    {
        if (nativeComponentDataDir == null)
        {
            throw new IllegalArgumentException("no native component data directory");
        }
        ACEnv.SetEnv(ENV_DATA_DIR, nativeComponentDataDir);
    }
}
