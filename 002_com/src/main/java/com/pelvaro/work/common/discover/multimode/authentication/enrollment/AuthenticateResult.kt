/*
 * Pairs a string result map with an optional fulfiller, null unless given.
 */
package com.pelvaro.work.common.discover.multimode.authentication.enrollment

import com.pelvaro.work.authcontroller.MixedModeAuthRequirementsFulfiller

data class AuthenticateResult(val map: Map<String, String>,
                         val fulfillEr: MixedModeAuthRequirementsFulfiller? = null)
