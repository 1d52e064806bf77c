/*
 * Reads the Device Admin deprecation flag and decides whether the notice shows.
 */
package com.pelvaro.work.authmanager

interface DeviceAdminDeprecationClient {

    fun isDaDeprecatedFlagOn(): Boolean

    fun shouldShowDeviceAdminDeprecated(
        isDaDeprecatedFeatureFlagOn: Boolean,
        enrollmentMode: Int,
        isWorkspaceEnabled: Boolean
    ): Boolean
}
