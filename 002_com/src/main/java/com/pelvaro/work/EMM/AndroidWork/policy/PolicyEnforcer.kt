/*
 * Puts each policy through isApplicable with a read-only context, and only on APPLICABLE calls the
 * policy's apply with a context that holds the DevicePolicyManager. Results of applied policies
 * are recorded, and removal records them as deleted. Both contexts are built on first use and then
 * reused.
 */
package com.pelvaro.work.EMM.AndroidWork.policy

import android.app.admin.DevicePolicyManager
import android.content.Context
import com.pelvaro.work.log.Logger
import com.pelvaro.work.profile.persistence.flags.ServerFeatureFlagsRepository
import com.pelvaro.work.profile.persistence.policy.PolicyRecordsRepository

/**
 * The class that handles policy enforcement.
 *
 * [apply] returns the policy's own code when it is applicable, otherwise the [Applicability] code.
 */
internal class PolicyEnforcer internal constructor(
        private val serverFeatureFlagsRepository: ServerFeatureFlagsRepository,
        private val devicePolicyManager: DevicePolicyManager,
        private val policyRecordsRepository: PolicyRecordsRepository,
        private val context: Context,
        private val logger: Logger
) {

    val applicabilityContext: ApplicabilityContext by lazy {
        ApplicabilityContext( context, serverFeatureFlagsRepository, policyRecordsRepository )
    }

    private val enforcingContext: EnforcingContext by lazy {
        // Uses a logger named after this class, not the injected logger.
        EnforcingContext(devicePolicyManager,  Logger.getLogger(PolicyEnforcer::class.java.simpleName),
                context)
    }




    /**
     * Returns the policy's own code, or the Applicability code; only the applicable branch writes
     * a record.
     */
    fun apply(policy: Policy): Int {
        val applicable = policy.isApplicable(applicabilityContext)

        return if (applicable == Applicability.APPLICABLE) {
            logger.i("apply: Policy ${policy.name.friendlyName} is applicable.")
            val feedbackCode = policy.apply(enforcingContext)
            // If apply throws, no record is written and the exception propagates.
            policyRecordsRepository.record(policy, feedbackCode)

            feedbackCode
        } else {
            logger.i("apply: Policy ${policy.name.friendlyName} is not applicable. Code=${applicable.code}")

            applicable.code
        }
    }

    /**
     * Returns nothing; a policy that is not applicable only logs a warning.
     */
    fun remove(deletedPolicy: Policy) {
        val applicable = deletedPolicy.isApplicable(applicabilityContext)

        if (applicable == Applicability.APPLICABLE) {
            val feedbackCode = deletedPolicy.apply(enforcingContext)
            policyRecordsRepository.record(deletedPolicy, feedbackCode, deleted = true)
        } else {
            logger.w("remove: Attempting to remove a policy that's not applicable")
        }
    }
}
