package com.tellelin.samsungmdm;

import android.app.enterprise.DeviceInventory;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Context;

import com.pelvaro.work.log.Logger;

public class DeviceV3 {
    static Logger logger = Logger.getLogger("samsungmdm.DeviceV3");
    /**
     * Cached result. It stays false until a background check completes.
     */
    private static volatile boolean isRooted = false;
    private static long lastDetectionTime = 0;
    private static final int ROOT_DETECTION_DELAY_MS = 120000;

    public static boolean isRooted() {
        return isRooted;
    }

    // Can be called multiple times. Actual request to refresh is run on a background thread.
    public static void refreshRootStatus(final Context context) {
        // only need to do this every X amount of time to save battery.
        synchronized (DeviceV3.class) {
            long ts = System.currentTimeMillis();
            // Runs at most one check per 120000 ms (2 minutes). The timestamp is set before the
            // check runs, so a check that fails still waits out the window.
            if (lastDetectionTime + ROOT_DETECTION_DELAY_MS > ts)
                return;
            lastDetectionTime = ts;
        }
        // root detection can be a time consuming operation. Run it on a background thread.
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    EnterpriseDeviceManager edm = (EnterpriseDeviceManager) context.getSystemService("enterprise_policy");
                    DeviceInventory di = edm.getDeviceInventory();

                    // Written from the background thread; callers read whatever value was last
                    // stored.
                    isRooted = di.isDeviceRooted();
                } catch (Exception e) {
                    // On failure the previous value of isRooted is kept.
                    logger.w("", e);
                }
            }
        };
        t.start();
    }
}
