/*
 * Logs the action of each broadcast it receives and adds a second line when the action is the
 * device policy manager's system update policy change. Any exception, including the one a null
 * action would raise at the equals call, is caught and logged instead of escaping onReceive.
 */
package com.tellelin.configuration;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvaro.work.log.Logger;

public class SystemUpdateReceiver extends BroadcastReceiver {
    private static Logger logger = Logger.getLogger("SystemUpdateReceiver");

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            logger.i("Received broadcast: " + action);
            if (action.equals(DevicePolicyManager.ACTION_SYSTEM_UPDATE_POLICY_CHANGED)) {
                logger.i("System update policy changed.");
            }
        } catch (Exception e) {
            logger.e("Got error: ", e);
        }
    }
}
