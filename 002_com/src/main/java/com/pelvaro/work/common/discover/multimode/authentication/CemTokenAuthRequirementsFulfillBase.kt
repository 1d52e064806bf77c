/*
 * Rejects the credential, web-view and password callbacks of a mixed-mode auth fulfiller by
 * throwing UnsupportedOperationException, and only debug-logs when online authentication starts
 * and finishes. Subclasses inherit this behaviour, and the only state it keeps is the logger.
 */
package com.pelvaro.work.common.discover.multimode.authentication

import com.pelvaro.auth.AuthRequirements
import com.pelvaro.auth.CredentialMap
import com.pelvaro.auth.exceptions.AuthManException
import com.pelvaro.work.authcontroller.MixedModeAuthRequirementsFulfiller
import com.pelvaro.work.log.Logger

/**
 * Shared text for every exception thrown by unsupportedOperation below.
 */
const val UNSUPPORTED_OPERATION_MESSAGE = "Not available when CemAuthToken is being used!"

/**
 * Implementation of [MixedModeAuthRequirementsFulfiller] that is expected by Multimode SDKs to call MDM
 * authentication appropriately.
 */
internal abstract class CemTokenAuthRequirementsFulfillBase(
    private val logger: Logger
) : MixedModeAuthRequirementsFulfiller() {

    // Not supported when the CEM auth token is used
    override fun fulfillAuthRequirements(requirements: AuthRequirements?): CredentialMap = unsupportedOperation()

    /**
     * The declared String result is satisfied by a call that never returns.
     */
    override fun fulfillWebViewRequirement(postDataString: String?, startLoadingUrlStr: String?, completedUrlStr: String?): String =
        unsupportedOperation()

    // Only logged
    override fun onlineAuthStarting() = logger.d("onlineAuthStarting() called")

    override fun onlineAuthFinished() = logger.d("onlineAuthFinished() called")

    // Unsupported
    override fun onlineAuthFailed(authManException: AuthManException?) = unsupportedOperation()

    override fun onlineAuthSucceeded(userName: String?, password: String?) = unsupportedOperation()

    override fun erasePassword() = unsupportedOperation()

    /**
     * Because this returns Nothing, one helper fits any override's return type (CredentialMap,
     * String or Unit) and always throws.
     */
    private fun unsupportedOperation(): Nothing =
        throw UnsupportedOperationException(UNSUPPORTED_OPERATION_MESSAGE)
}
