package com.pelvaro.work.EMM.AndroidWork.policy

/** Sources a policy can come from. */
internal enum class PolicySource {
    /**
     * Each PolicyName carries one of these as its source.
     */
    AE_VPN_POLICY, ENDPOINT_MANAGEMENT_OPTIONS, UNKNOWN
}
