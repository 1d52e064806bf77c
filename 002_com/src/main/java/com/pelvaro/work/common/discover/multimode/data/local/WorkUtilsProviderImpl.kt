/*
 * Implements the settings interface by forwarding every call, with its arguments unchanged, to the
 * static WorkUtils helpers. It adds no state or logic of its own, so its behaviour is exactly that
 * of WorkUtils. As a singleton object it can be passed wherever a WorkUtilsProvider is needed, and
 * other implementations of the interface can replace it.
 */
package com.pelvaro.work.common.discover.multimode.data.local

import android.content.Context
import com.pelvaro.work.common.WorkUtils

object WorkUtilsProviderImpl : WorkUtilsProvider {

    override fun isMdmEnrolled(context: Context): Boolean = WorkUtils.isMDMEnrolled(context)

    /**
     * Setters with expression bodies return whatever the WorkUtils call returns. The interface
     * declares them as returning Unit, so these overrides compile only while the matching
     * WorkUtils setters return Unit as well.
     */
    override fun setEnrollmentProfileAvailable(appContext: Context, isAvailable: Boolean) =
        WorkUtils.setMultiModeEnrollmentProfileAvailable(appContext, isAvailable)

    override fun isEnrollmentProfileAvailable(context: Context): Boolean =
        WorkUtils.isMultiModeEnrollmentProfileAvaliable(context)

    override fun setCitrixMAMRequired(appContext: Context, isCitrixMAMRequired: Boolean) =
        WorkUtils.setCitrixMAMRequired(appContext, isCitrixMAMRequired)

    override fun setDeviceManagement(appContext: Context, isDeviceManagement: Boolean) =
        WorkUtils.setDeviceManagement(appContext, isDeviceManagement)

    override fun setEnforceWSApp(appContext: Context, isWSAEnforced: Boolean) =
        WorkUtils.setEnforceWSApp(appContext, isWSAEnforced)

    override fun setDeviceManagementObligatory(appContext: Context, isDeviceManagementRequired: Boolean) =
        WorkUtils.setDeviceManagementObligatory(appContext, isDeviceManagementRequired)

    /**
     * Pairs with getAgUrl at the end of this object; both go through the AGURL helpers of
     * WorkUtils.
     */
    override fun setAgUrl(appContext: Context, accessGatewayURL: String) =
        WorkUtils.setAGURL(appContext, accessGatewayURL)

    override fun getEnrollmentMode(appContext: Context): String =
        WorkUtils.getEnrollmentMode(appContext)

    override fun setEnrollmentMode(appContext: Context, enrollmentMode: String) =
        WorkUtils.setEnrollmentMode(appContext, enrollmentMode)

    override fun setLegacyMode(appContext: Context, isLegacyMode: Boolean) =
        WorkUtils.setLegacyMode(appContext, isLegacyMode)

    /**
     * This override and the other block-bodied ones return Unit explicitly, whatever the WorkUtils
     * call returns.
     */
    override fun setAthenaAuthDomain(appContext: Context, athenaAuthDomain: String?) {
        WorkUtils.setAthenaAuthDomain(appContext, athenaAuthDomain)
    }

    override fun isDeviceManagement(context: Context): Boolean =
        WorkUtils.isDeviceManagement(context)

    override fun isDeviceManagementObligatory(context: Context): Boolean =
        WorkUtils.isDeviceManagementObligatory(context)

    override fun isCitrixMAMRequired(context: Context): Boolean =
        WorkUtils.isCitrixMAMRequired(context)

    /**
     * A null from WorkUtils passes straight through, as the interface allows.
     */
    override fun getServerMode(context: Context): String? =
        WorkUtils.getServerMode(context)

    override fun isLegacyMode(context: Context): Boolean =
        WorkUtils.isLegacyMode(context)

    /**
     * The multimode and workspace flags are only read here, because the interface offers no setter
     * for them.
     */
    override fun isMultiModeEnabled(context: Context): Boolean =
        WorkUtils.isMultiModeEnabled(context)

    override fun isWorkspaceEnabled(context: Context): Boolean =
        WorkUtils.isWorkspaceEnabled(context)

    override fun isEnrollmentTypeIdp(context: Context): Boolean =
        WorkUtils.isEnrollmentTypeIdp(context)

    override fun isFtuComplete(context: Context): Boolean =
        WorkUtils.isFtuComplete(context)

    override fun isCemAuthServer(context: Context): Boolean =
        WorkUtils.isCemAuthServer(context)

    override fun isAGClientCertEnabled(context: Context): Boolean =
        WorkUtils.isAGClientCertEnabled(context)

    override fun getInvitationData(context: Context): String? =
        WorkUtils.getInvitationData(context)

    /**
     * A null context is forwarded to WorkUtils unchanged; no other override here accepts one.
     */
    override fun startOverFromFTU(appContext: Context?) {
        WorkUtils.startOverFromFTU(appContext)
    }

    override fun setMobileWorkspaceExperienceV1(appContext: Context, mwev1: String) {
        WorkUtils.setMobileWorkspaceExperienceV1(appContext, mwev1)
    }

    override fun isMobileWorkspaceExperienceV1Enabled(context: Context): Boolean {
        return WorkUtils.isMobileWorkspaceExperienceV1Enabled(context)
    }

    /**
     * Although it is declared last, this getter pairs with setAgUrl, which writes through
     * WorkUtils.setAGURL.
     */
    override fun getAgUrl(context: Context): String =
        WorkUtils.getAGURL(context)
}
