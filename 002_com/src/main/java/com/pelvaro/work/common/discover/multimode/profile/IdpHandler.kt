/*
 * Fetches the enrollment profile for an identity provider flow, taking the server from the url
 * parameter and the auth style from the CEM and two-factor flags. It saves the profile through the
 * base class and marks the result as not an invitation.
 */
package com.pelvaro.work.common.discover.multimode.profile

import com.pelvaro.work.common.discover.multimode.MultiModeServerInfo
import com.pelvaro.work.common.discover.multimode.repository.MultiModeRepository
import com.pelvaro.work.common.discover.multimode.utils.MultiModeUtils
import com.pelvaro.work.common.discover.multimode.utils.Result

import java.net.URL

/**
 * IDP profile retrieval handler implementation.
 */
internal class IdpHandler(multiModeRepository: MultiModeRepository, multiModeUtils: MultiModeUtils) :
        EnrollmentProfileHandler(multiModeRepository, multiModeUtils) {


    override fun handle(parameters: ProfileParams): Result<EnrollmentProfileResult> {

        with (parameters) {
            // requireNotNull throws IllegalArgumentException for a null url, and nothing here
            // turns that into a Failure.
            val serverUrl = requireNotNull(url) { "Url can't be null!" }

            val baseUrl = URL(serverUrl)
            val isCem = multiModeUtils.isCemAuthServer(context)
            val is2fa = multiModeUtils.isTwoFactorAuth(context)

            val serverInfo = MultiModeServerInfo(
                    serverUrl = baseUrl,
                    isTokenBasedServer = isCem,
                    isTwoFactorAuthentication = is2fa
            )
            val epResult = fetchAndSaveEnrollmentProfileInternal(context, serverInfo)

            // A fetched profile whose enrollment type does not require device management yields
            // isAskForEnrollment true.
            return buildResult(epResult, false, context)
        }
    }
}
