/*
 * Holds what a policy uses while it is applied: the DevicePolicyManager, a logger, the Android
 * context and the API level.
 */
package com.pelvaro.work.EMM.AndroidWork.policy

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build
import com.pelvaro.work.log.Logger

internal class EnforcingContext internal constructor(val dpc: DevicePolicyManager,
                                                     val logger: Logger,
                                                     val context: Context) {
    val apiLevel = Build.VERSION.SDK_INT

    fun getInstalledPackages(): List<PackageInfo> {
        // Flag 0 asks for no extra package details.
        return context.packageManager.getInstalledPackages(0)
    }
}
