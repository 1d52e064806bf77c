/*
 * Records a policy outcome and looks up the stored record; deleted defaults to false.
 */
package com.pelvaro.work.profile.persistence.policy

import com.pelvaro.work.EMM.AndroidWork.policy.Policy
import com.pelvaro.work.EMM.AndroidWork.policy.PolicyName

internal interface PolicyRecordsRepository {
    fun record(policy: Policy, status: Int, deleted: Boolean = false)
    fun findRecord(policyName: PolicyName): PolicyRecord?
}
