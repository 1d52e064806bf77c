package com.pelvaro.work.EMM.AndroidWork.policy

/**
 * The main interface representing a policy  to be applied to the device.
 *
 * Each policy allows for a bit of custom logic specific to that policy type to be applied ono top of
 * the general enforcement logic. Users are strongly encouraged to use the [ApplicabilityContext] and
 * [EnforcingContext]to write custom logic instead of accessing the system directly.
 */
internal interface Policy {
    /**
     * Called before apply, and only APPLICABLE lets PolicyEnforcer go on to call apply.
     */
    fun isApplicable(applicabilityContext: ApplicabilityContext): Applicability

    /**
     * The returned code is recorded and passed back as feedback. PolicyEnforcer.remove also calls
     * this.
     */
    fun apply(enforcingContext: EnforcingContext): Int


    val name: PolicyName
}
