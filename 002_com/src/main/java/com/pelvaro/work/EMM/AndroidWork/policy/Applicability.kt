package com.pelvaro.work.EMM.AndroidWork.policy

/**
 * Reasons why an individual [Policy] may not be applicable to the current device.
 *
 * Note: This does not represent all possible reasons why a [Policy] could not be applied, only general ones.
 * For more specific reasons, please define your own error codes to be sent back from [Policy.apply].
 */
internal enum class Applicability(val code: Int) {
    /** The [Policy] is applicable and **should** be enforced. */
    APPLICABLE(0),
    /** The [Policy] is not supported on this platform version. */
    NOT_SUPPORTED(5),
    /**
     * Any value other than APPLICABLE makes PolicyEnforcer skip Policy.apply and return this
     * value's code instead.
     */
    NOT_ALLOWED(6),
    NO_MDM(8)
}
