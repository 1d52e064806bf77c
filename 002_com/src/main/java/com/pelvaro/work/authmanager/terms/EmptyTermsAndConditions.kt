/*
 * Stateless terms object that never requires a revision.
 */
package com.pelvaro.work.authmanager.terms

object EmptyTermsAndConditions : TermsAndConditions {

    override fun isRevisionRequired() = false

}
