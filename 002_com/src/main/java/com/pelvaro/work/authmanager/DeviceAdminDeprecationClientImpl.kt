/*
 * Decides Device Admin deprecation from the android.da.deprecation flag, read through
 * LaunchDarklyProxy. That flag is then combined with enrollment mode, workspace state and OS level
 * to decide whether the notice is shown.
 */
package com.pelvaro.work.authmanager

import com.pelvaro.work.common.discover.multimode.utils.ProvisionInfo
import com.pelvaro.work.log.Logger
import com.tellelin.Util

class DeviceAdminDeprecationClientImpl(
    private val launchDarklyProxy: LaunchDarklyProxy,
    private val logger: Logger
) : DeviceAdminDeprecationClient {

    override fun isDaDeprecatedFlagOn(): Boolean {
        var daDeprecated = false

        // With no recorded refresh, the freshly fetched map decides the answer directly, and a
        // missing key counts as not deprecated. Saving runs on a pool thread, so it may not have
        // finished when this returns.
        if (launchDarklyProxy.flagsNeverSynced()) {
            // No sync has happened yet: fetch the flags now and persist them in the background
            val freshFlags = launchDarklyProxy.fetchFlags()
            launchDarklyProxy.saveAsync(freshFlags)
            val daDeprecationFlag = freshFlags["android.da.deprecation"]
            if (daDeprecationFlag != null && daDeprecationFlag == 2) {
                daDeprecated = true
            }
        } else {
            if (launchDarklyProxy.getFlagStatus("android.da.deprecation") == 2) {
                daDeprecated = true
            }
        }
        logger.i("Is Device Admin deprecated? $daDeprecated")
        return daDeprecated
    }


    override fun shouldShowDeviceAdminDeprecated(
        isDaDeprecatedFeatureFlagOn: Boolean,
        enrollmentMode: Int,
        isWorkspaceEnabled: Boolean
    ): Boolean {

        var showDeviceAdminDeprecated = false
        // The mode is turned into ProvisionInfo only to ask whether it is a Device Admin mode.
        val provisionInfo = ProvisionInfo.Builder().withMode(enrollmentMode).build()

        if (!isWorkspaceEnabled &&
            isDaDeprecatedFeatureFlagOn &&
            Util.ANDROID_Q && provisionInfo.isDeviceAdmin
        ) {
            showDeviceAdminDeprecated = true
        }
        return showDeviceAdminDeprecated
    }
}
