/*
 * Builds repositories over DAOs of the single lazily created EnrollmentDatabase, and the first
 * call opens it. Each call returns a new repository object sharing that database.
 */
package com.pelvaro.work.profile.persistence

import com.pelvaro.work.profile.persistence.flags.ServerFeatureFlagsRepository
import com.pelvaro.work.profile.persistence.flags.ServerFeatureFlagsRepositoryImpl
import com.pelvaro.work.profile.persistence.policy.PolicyRecordsRepository
import com.pelvaro.work.profile.persistence.policy.PolicyRecordsRepositoryImpl

object RepositoryFactory {
    @JvmStatic
    fun buildServerFlagsRepository(): ServerFeatureFlagsRepository =
        ServerFeatureFlagsRepositoryImpl(EnrollmentDatabase.database.serverFeatureFlagDao())

    /**
     * Internal, so only this module can build the policy repository.
     */
    @JvmStatic
    internal fun buildPolicyRecordsRepository(): PolicyRecordsRepository =
        PolicyRecordsRepositoryImpl(EnrollmentDatabase.database.policyRecordDao())
}
