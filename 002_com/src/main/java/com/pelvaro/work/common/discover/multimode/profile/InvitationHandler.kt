/*
 * Fetches the enrollment profile described by invitation parameters. Unusable parameters or a URL
 * that cannot be built end early as a Failure. Otherwise it assembles server info marked as an
 * invitation, including the username-plus-PIN flag. It then fetches and saves the profile through
 * the base class and flags the result as an invitation.
 */
package com.pelvaro.work.common.discover.multimode.profile

import com.pelvaro.work.common.discover.multimode.MultiModeServerInfo
import com.pelvaro.work.common.discover.multimode.repository.MultiModeRepository
import com.pelvaro.work.common.discover.multimode.utils.Failure
import com.pelvaro.work.common.discover.multimode.utils.MultiModeUtils
import com.pelvaro.work.common.discover.multimode.utils.Result
import com.pelvaro.work.log.Logger

import java.net.MalformedURLException

/**
 * Enrollment profile retrieval handler for invitations.
 *
 * @param logger logger for all logs.
 */
@Suppress("ComplexCondition")
internal class InvitationHandler(
        multiModeRepository: MultiModeRepository,
        multiModeUtils: MultiModeUtils, private val logger: Logger
) : EnrollmentProfileHandler(multiModeRepository, multiModeUtils) {

    override fun handle(parameters: ProfileParams): Result<EnrollmentProfileResult> {

        with (parameters) {
            // Missing invitation params throw IllegalArgumentException, while parameters that fail
            // looksGood return a Failure instead.
            val invitationParams = requireNotNull(invitationParams) { "Invitation params can't be null!" }

            if (!invitationParams.looksGood()) {
                val e = IllegalArgumentException("Invite URL can't be used!")
                logger.e("fetchAndSaveEnrollmentProfileForInvite: Failed with", e)

                return Failure(e)
            }

            // The scheme follows isUseSsl, and getPort fills in a default for a non-positive port:
            // port 0 with SSL gives 443, port 0 without SSL gives 80, and 8080 stays 8080.
            val serverUrl = try {
                multiModeUtils.buildUrl(
                        if (invitationParams.isUseSsl) "https" else "http", invitationParams.host,
                        getPort(invitationParams.isUseSsl, invitationParams.port), invitationParams.path
                )
            } catch (e: MalformedURLException) {
                logger.e("fetchAndSaveEnrollmentProfileForInvite: URL building failed!", e)
                logger.d("fetchAndSaveEnrollmentProfileForInvite: Params are: $invitationParams")

                // A malformed URL becomes a Failure rather than an exception, so the caller sees
                // it as a failed fetch.
                return Failure(e)
            }
            val isCem = multiModeUtils.isCemAuthServer(context)
            val is2fa = multiModeUtils.isTwoFactorAuth(context)
            // The username-plus-PIN flag goes into the server info only here, not in the url-based
            // handlers.
            val isUsernamePin = multiModeUtils.isUsernamePin(parameters.context)

            val serverInfo = MultiModeServerInfo(isInvitation = true, serverUrl = serverUrl,
                    invitationParams = invitationParams, isTokenBasedServer = isCem,
                    isTwoFactorAuthentication = is2fa, isUsernamePlusPin = isUsernamePin )
            val epResult = fetchAndSaveEnrollmentProfileInternal(context, serverInfo)

            // true marks the result as an invitation, and the caller receives it in
            // EnrollmentProfileResult.isInvitation.
            return buildResult(epResult, true, context)
        }
    }
}
