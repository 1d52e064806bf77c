/*
 * Resets an app's log settings when the reset flag is set, then always queues removal of
 * VpnConfig.xml from the support bundle. The LogSettings passed in is changed in place before
 * MDXAgent or Logger receives it.
 */
package com.pelvaro.work.log.activities

import android.content.Context
import com.pelvaro.mdx.agent.subsystem.MDXAgent
import com.pelvaro.work.MAM.MDXLogSettingsHelper
import com.pelvaro.work.log.LogSettings
import com.pelvaro.work.log.Logger
import com.pelvaro.worx.sdk.CtxLog

object ResetLogsHelper {
    @JvmStatic
    fun resetSettingsAndClearLogs(
        context: Context,
        logSettings: LogSettings,
        appRowId: Int,
        packageName: String?
    ) {
        logSettings.run {
            if (m_logReset) {
                if (appRowId != -1) { // For MDX
                    LogProviderFactory.getMamLogProvider(context, packageName)
                        .resetLoggingToPolicyDefaults()
                    m_logLevel = -1
                    MDXAgent.setLogSettings(context, packageName, MDXLogSettingsHelper.create(this))
                } else {
                    m_logLevel = android.util.Log.INFO
                    m_logTargets = 3
                    Logger.updateLogSettings(context, this)
                }
            }
        }

        // Runs on the IO dispatcher in a new scope, so removal may finish after this method
        // returns.
        ClearLogsHelper.deleteVpnConfigXml {
            CtxLog.removeFromSupportBundle("VpnConfig.xml")
        }
    }

}
