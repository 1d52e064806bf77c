/*
 * Handles a broadcast by opening PasswordActivity, but only while the shared
 * KernelService.passActivity counter is zero. The counter is raised before either launch path
 * runs. On Android Q, when the app is in the background, is not device owner and cannot draw
 * overlays, a notification carrying a PendingIntent is posted instead of starting the activity
 * directly.
 */
package com.tellelin.configuration.receivers

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Settings
import com.pelvaro.work.EMM.EMMUtil
import com.pelvaro.work.log.Logger
import com.tellelin.Util
import com.tellelin.communication.KernelService
import com.tellelin.configuration.PasswordActivity
import com.tellelin.gui.NPNotification

class PasswordReceiver : BroadcastReceiver() {

    val logger: Logger = Logger.getLogger("PasswordReceiver")

    override fun onReceive(context: Context, intent: Intent) {
        logger.i("checking if user token is active and launching password confirmation")
        // The counter is raised even on the notification path, so a second broadcast is logged and
        // dropped until the counter returns to zero.
        if (KernelService.passActivity.get() == 0) {
            val value = KernelService.passActivity.incrementAndGet()
            logger.d5("Activity launch count == $value")
            val intent = Intent(context, PasswordActivity::class.java)
            // A receiver's Context is not an Activity, so starting an activity from it needs
            // NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (Util.ANDROID_Q && !Util.isAppOnForeground(context) &&!EMMUtil.isDeviceOwner(context) &&
                !Settings.canDrawOverlays(context)) {
                logger.d("Android Q and app is on background , showing the notification")
                logger.d("Showing notification on Android Q")
                // Request code 0 with FLAG_UPDATE_CURRENT makes a repeat call update the existing
                // PendingIntent.
                val piePass = PendingIntent.getActivity(
                    context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
                NPNotification.backgroundActivitystartNotification(
                    piePass, 65,
                    "Click on password confirmation"
                )
                return
            }
            logger.d("Starting activity")
            context.startActivity(intent)
        } else {
            logger.d(
                "Not launching activity as it already exists on the stack : " +
                        KernelService.passActivity.get()
            )
        }
    }
}
