package com.pelvaro.work.EMM.AndroidWork.policy

/**
 * Enumeration for all possible policy names.
 *
 * @param friendlyName a user-facing name for the policy type, useful for context
 * on where the policy came from.
 * @param source the source of the policy.
 */
internal enum class PolicyName(val friendlyName: String, val source: PolicySource) {
    /**
     * friendlyName appears in PolicyEnforcer log lines, and source ties each name to a
     * PolicySource.
     */
    UNKNOWN("unknown policy", PolicySource.UNKNOWN),
    ANDROID_ENTERPRISE_VPN_POLICY("AE VPN Policy", PolicySource.AE_VPN_POLICY)
}
