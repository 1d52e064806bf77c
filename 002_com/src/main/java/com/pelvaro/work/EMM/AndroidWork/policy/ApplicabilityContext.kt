/*
 * Answers the questions a policy asks before it runs: the platform API level, whether the app is
 * device or profile owner, a server feature flag's status and any stored record for a policy name.
 * Each query goes straight to EMMUtil or a repository.
 */
package com.pelvaro.work.EMM.AndroidWork.policy

import android.content.Context
import android.os.Build
import com.pelvaro.work.EMM.EMMUtil
import com.pelvaro.work.profile.persistence.flags.FlagName
import com.pelvaro.work.profile.persistence.flags.ServerFeatureFlagsRepository
import com.pelvaro.work.profile.persistence.flags.Status
import com.pelvaro.work.profile.persistence.policy.PolicyRecord
import com.pelvaro.work.profile.persistence.policy.PolicyRecordsRepository

internal class ApplicabilityContext internal constructor(private val context: Context,
                                                        private val serverFeatureFlagsRepository: ServerFeatureFlagsRepository,
                                                        private val policyRecordsRepository: PolicyRecordsRepository){
    /**
     * Read once, when this instance is created.
     */
    val apiLevel = Build.VERSION.SDK_INT

    /**
     * Either owner mode is enough; with neither, this returns false.
     */
    fun isAndroidEnterpriseEnrolled(): Boolean {
        return EMMUtil.isDeviceOwner(context) || EMMUtil.isProfileOwner(context)
    }

    fun getServerFeatureFlagStatus(flagName: FlagName): Status {
        return serverFeatureFlagsRepository.getFeatureFlagStatus(flagName)
    }

    /**
     * Null when the repository holds no record for this name.
     */
    fun getPolicyRecord(policyName: PolicyName): PolicyRecord? {
        return policyRecordsRepository.findRecord(policyName)
    }
}
