/*
 * Terms object whose one query says whether a revision is required.
 */
package com.pelvaro.work.authmanager.terms

interface TermsAndConditions {

    fun isRevisionRequired(): Boolean

}
