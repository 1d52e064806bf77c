/*
 * Room converters that store the policy source and policy name enums as their constant names, and
 * read them back by matching known strings.
 */
package com.pelvaro.work.profile.persistence.converters

import androidx.room.TypeConverter
import com.pelvaro.work.EMM.AndroidWork.policy.PolicyName
import com.pelvaro.work.EMM.AndroidWork.policy.PolicySource

internal class PolicyRecordConverters {
    /**
     * Any string not listed here, including null, reads back as UNKNOWN. A stored name with no
     * matching branch therefore does not round-trip.
     */
    @TypeConverter
    fun fromStringToPolicySource(value: String?) = when(value) {
        "ENDPOINT_MANAGEMENT_OPTIONS" -> PolicySource.ENDPOINT_MANAGEMENT_OPTIONS
        "AE_VPN_POLICY" -> PolicySource.AE_VPN_POLICY
        else -> PolicySource.UNKNOWN
    }

    @TypeConverter
    fun fromPolicySourceToString(status: PolicySource?) = status?.name

    @TypeConverter
    fun fromStringToPolicyName(value: String?) = when(value) {
        "ANDROID_ENTERPRISE_VPN_POLICY" -> PolicyName.ANDROID_ENTERPRISE_VPN_POLICY
        else -> PolicyName.UNKNOWN
    }

    @TypeConverter
    fun fromPolicyNameToString(policyName: PolicyName?) = policyName?.name
}
