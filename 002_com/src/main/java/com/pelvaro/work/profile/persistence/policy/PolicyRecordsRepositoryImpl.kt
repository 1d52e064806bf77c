/*
 * Writes policy records through the DAO, overwriting any earlier row for the same policy name.
 */
package com.pelvaro.work.profile.persistence.policy

import com.pelvaro.work.EMM.AndroidWork.policy.Policy
import com.pelvaro.work.EMM.AndroidWork.policy.PolicyName

import java.util.Date

internal class PolicyRecordsRepositoryImpl  (
        private val policyRecordDao: PolicyRecordDao) : PolicyRecordsRepository {

    override fun record(policy: Policy, status: Int, deleted: Boolean) {
        // The source is taken from the policy name, and updated is set to the current time.
        policyRecordDao.insert(PolicyRecord(policy.name, policy.name.source, status, deleted, Date()))
    }

    override fun findRecord(policyName: PolicyName): PolicyRecord?{
        return policyRecordDao.findByName(policyName)
    }
}
