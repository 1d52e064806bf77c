/*
 * Declares the enrollment and server-mode settings that the multimode code reads and writes
 * through a context. It offers paired setters and getters plus standalone checks, so callers
 * depend on this interface rather than on the static utilities behind it.
 */
package com.pelvaro.work.common.discover.multimode.data.local

import android.content.Context

interface WorkUtilsProvider {
    fun isMdmEnrolled(context: Context): Boolean
    fun setEnrollmentProfileAvailable(
        appContext: Context,
        isAvailable: Boolean,
    )

    fun isEnrollmentProfileAvailable(context: Context): Boolean
    fun setCitrixMAMRequired(
        appContext: Context,
        isCitrixMAMRequired: Boolean,
    )

    fun setDeviceManagement(
        appContext: Context,
        isDeviceManagement: Boolean,
    )

    fun setEnforceWSApp(
        appContext: Context,
        isWSAEnforced: Boolean,
    )

    fun setDeviceManagementObligatory(
        appContext: Context,
        isDeviceManagementRequired: Boolean,
    )

    fun setAgUrl(
        appContext: Context,
        accessGatewayURL: String,
    )

    fun getAgUrl(context: Context): String

    /**
     * Here the domain is nullable, unlike the gateway URL passed to setAgUrl, so null can be
     * passed through.
     */
    fun setAthenaAuthDomain(
        appContext: Context,
        athenaAuthDomain: String?,
    )

    fun isDeviceManagement(context: Context): Boolean
    fun isDeviceManagementObligatory(context: Context): Boolean
    fun isCitrixMAMRequired(context: Context): Boolean
    /**
     * Server mode may be null, while getEnrollmentMode is declared to return a non-null String.
     */
    fun getServerMode(context: Context): String?
    fun getEnrollmentMode(appContext: Context): String
    fun setEnrollmentMode(
        appContext: Context,
        enrollmentMode: String,
    )

    fun isLegacyMode(context: Context): Boolean
    fun setLegacyMode(
        appContext: Context,
        isLegacyMode: Boolean,
    )

    fun isMultiModeEnabled(context: Context): Boolean
    fun isWorkspaceEnabled(context: Context): Boolean
    fun setMobileWorkspaceExperienceV1(
        appContext: Context,
        mwev1: String,
    )

    fun isMobileWorkspaceExperienceV1Enabled(context: Context): Boolean
    fun isEnrollmentTypeIdp(context: Context): Boolean
    fun isFtuComplete(context: Context): Boolean
    fun isCemAuthServer(context: Context): Boolean
    fun isAGClientCertEnabled(context: Context): Boolean
    fun getInvitationData(context: Context): String?
    fun startOverFromFTU(appContext: Context?)
}
