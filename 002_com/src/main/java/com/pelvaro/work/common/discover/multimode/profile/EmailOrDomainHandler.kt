/*
 * Fetches the enrollment profile for domain or email onboarding, but only when the device is not
 * MDM enrolled and no enrollment profile is stored yet. In every other case it answers at once
 * with the current mode, without touching the network. On the fetch path it builds server info
 * from the supplied url and the CEM and two-factor flags. It then lets the base class fetch and
 * save the profile, and turns the outcome into an EnrollmentProfileResult whose invitation flag is
 * false.
 */
package com.pelvaro.work.common.discover.multimode.profile

import android.content.Context

import com.pelvaro.work.common.discover.multimode.MultiModeServerInfo
import com.pelvaro.work.common.discover.multimode.repository.MultiModeRepository
import com.pelvaro.work.common.discover.multimode.utils.MultiModeUtils
import com.pelvaro.work.common.discover.multimode.utils.Result
import com.pelvaro.work.common.discover.multimode.utils.Success
import com.pelvaro.work.log.Logger

import java.net.URL

/**
 * Enrollment profile handling for domain or email onboarding.
 */
internal class EmailOrDomainHandler(
        multiModeRepository: MultiModeRepository, multiModeUtils: MultiModeUtils,
        private val logger: Logger
) : EnrollmentProfileHandler(multiModeRepository, multiModeUtils) {

    override fun handle(parameters: ProfileParams): Result<EnrollmentProfileResult> {
        with (parameters) {
            // Both checks must hold, so an enrolled device, or one that already has a stored
            // profile, skips the fetch.
            return if (shouldRetrieveEnrollmentProfile(context)) {
                logger.i("handle: Enrollment profile is not available, retrieving it.")

                retrieveEpAndBuildResult(parameters)
            } else {
                logger.i("handle: Enrollment profile is available.")

                // No profile is read on this path, so isAskForEnrollment is false whatever
                // enrollment type the stored profile has.
                Success(EnrollmentProfileResult(multiModeUtils.getMode(context), false, false))
            }
        }
    }

    /**
     * Condition for the enrollment profile retrieval.
     */
    @SuppressWarnings("ComplexCondition")
    private fun shouldRetrieveEnrollmentProfile(context: Context) =
            (multiModeUtils.isNotMdmEnrolled(context) && !multiModeUtils.isEnrollmentProfileAvailable(context))

    /**
     * Retrieve the enrollment profile and build the result based on the fetched enrollment profile.
     *
     * @param parameters parameters necessary for the enrollment profile retrieval.
     * @return [Result] of the profile fetch.
     */
    @Throws(IllegalArgumentException::class)
    fun retrieveEpAndBuildResult(parameters: ProfileParams): Result<EnrollmentProfileResult> {
        with (parameters) {
            // A null url throws out of handle instead of becoming a Failure, because handle does
            // not catch it.
            val serverUrl = url ?: throw IllegalArgumentException("Url can't be null!")

            // An unparseable url string makes the URL constructor throw, and that exception also
            // propagates to the caller.
            val baseUrl = URL(serverUrl)
            val isCem = multiModeUtils.isCemAuthServer(context)
            val is2fa = multiModeUtils.isTwoFactorAuth(context)
            val serverInfo = MultiModeServerInfo(serverUrl = baseUrl,
                    isTokenBasedServer = isCem, isTwoFactorAuthentication = is2fa)
            // The profile is saved only on Success; a Failure is wrapped by buildResult as
            // "Couldn't find the EP." with the original cause.
            val epResult = fetchAndSaveEnrollmentProfileInternal(context, serverInfo)

            return buildResult(epResult, false, context)
        }
    }
}
