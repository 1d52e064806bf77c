/*
 * Describes one always-on VPN setting for an Android Enterprise device and applies it through
 * DevicePolicyManager. isApplicable gates on API level, enrollment and a server feature flag, and
 * apply is expected to run only after it returns APPLICABLE. apply either removes the always-on
 * configuration or picks the setter for the device's API level. Each path runs inside applyPolicy,
 * which logs any of four caught exception types and turns the outcome into an integer result.
 */
package com.tellelin.manager.vpn

import android.app.admin.DevicePolicyManager
import android.content.pm.PackageManager
import com.pelvaro.work.EMM.AndroidWork.policy.Applicability
import com.pelvaro.work.EMM.AndroidWork.policy.ApplicabilityContext
import com.pelvaro.work.EMM.AndroidWork.policy.EnforcingContext
import com.pelvaro.work.EMM.AndroidWork.policy.NewApiException
import com.pelvaro.work.EMM.AndroidWork.policy.Policy
import com.pelvaro.work.EMM.AndroidWork.policy.PolicyName
import com.pelvaro.work.EMM.AndroidWork.policy.removeAlwaysOnVpnConfiguration
import com.pelvaro.work.EMM.AndroidWork.policy.setAlwaysOnVpnPackage24
import com.pelvaro.work.EMM.AndroidWork.policy.setAlwaysOnVpnPackage29
import com.pelvaro.work.profile.persistence.flags.FlagName
import com.pelvaro.work.profile.persistence.flags.Status

const val ANDROID_WORK_VPN_CONFIGURATION = "AndroidWorkVpnConfig"
/**
 * Package name that is always appended to the lockdown allow list on API 29 and above.
 */
private const val SECURE_HUB_PACKAGE_NAME = "com.tellelin"

internal data class AndroidEnterpriseVpnPolicy(
        val isVpnAlwaysOn: Boolean,
        val vpnPackage: String,
        val lockDownEnabled: Boolean,
        val lockDownAllowList: Set<String>
) : Policy {

    override val name: PolicyName = PolicyName.ANDROID_ENTERPRISE_VPN_POLICY

    override fun isApplicable(applicabilityContext: ApplicabilityContext): Applicability =
            when {
                // The checks run in order, so a device below API 24 reports NOT_SUPPORTED even
                // when it is not enrolled and the flag is off.
                applicabilityContext.apiLevel < 24 -> Applicability.NOT_SUPPORTED

                !applicabilityContext.isAndroidEnterpriseEnrolled() -> Applicability.NO_MDM

                // Any flag status other than ENABLED yields NOT_ALLOWED.
                applicabilityContext.getServerFeatureFlagStatus(FlagName.AE_POLICY_VPN_ALWAYS_ON_LOCK_DOWN) != Status.ENABLED ->
                    Applicability.NOT_ALLOWED

                else -> Applicability.APPLICABLE
            }

    override fun apply(enforcingContext: EnforcingContext): Int {
        // When always-on is off, the other fields are ignored and the existing configuration is
        // removed.
        if (!isVpnAlwaysOn) {
            return removeConfiguration(enforcingContext)
        }

        // Levels 24 to 28 use the setter without an allow list, and levels 29 to 100 also pass
        // one. Any other level, such as 23 or 101, only logs and returns 1.
        return when (enforcingContext.apiLevel) {
            in 24..28 -> applyOldVersion(enforcingContext)
            in 29..100 -> applyNewVersion(enforcingContext)
            else -> {
                logWarning(enforcingContext, UnsupportedOperationException("apply: Calling new API, check isApplicable!"))
                1
            }
        }
    }

    private fun removeConfiguration(ec: EnforcingContext) = applyPolicy(ec) { dpm ->
        dpm.removeAlwaysOnVpnConfiguration()
    }

    private fun applyOldVersion(ec: EnforcingContext) = applyPolicy(ec) { dpm ->
        dpm.setAlwaysOnVpnPackage24(vpnPackage, lockDownEnabled)
    }

    private fun applyNewVersion(ec: EnforcingContext) = applyPolicy(ec) { dpm ->
        val installedPackageNames = ec.getInstalledPackages().map { it.packageName }

        // Uninstalled entries are dropped and the Secure Hub package is always added, even to an
        // empty list. Example: list {a, b} with installed {b, c} gives {b, com.tellelin}.
        val compatibleAllowList = (lockDownAllowList intersect installedPackageNames) + SECURE_HUB_PACKAGE_NAME
        dpm.setAlwaysOnVpnPackage29(vpnPackage, lockDownEnabled, compatibleAllowList)
    }

    /**
     * Returns 0 when the action finishes. A NewApiException gives 1, SecurityException gives 21,
     * NameNotFoundException gives 22 and UnsupportedOperationException gives 23, each logged
     * first. Any other exception propagates to the caller.
     */
    private fun applyPolicy(enforcingContext: EnforcingContext, function: (DevicePolicyManager) -> Unit): Int =
            try {
                function(enforcingContext.dpc)
                0
            } catch (e: NewApiException) {
                logWarning(enforcingContext, e)
                1
            } catch (e: SecurityException) {
                logWarning(enforcingContext, e)
                21
            } catch (e: PackageManager.NameNotFoundException) {
                logWarning(enforcingContext, e)
                22
            } catch (e: UnsupportedOperationException) {
                logWarning(enforcingContext, e)
                23
            }

    private fun logWarning(enforcingContext: EnforcingContext, e: Exception) {
        enforcingContext.logger.w("Failed to apply ${name.friendlyName} because: $e")
    }

}
