package com.pelvaro.work.common.discover.multimode.profile

import android.content.Context

import com.pelvaro.work.common.discover.multimode.MultiModeServerInfo
import com.pelvaro.work.common.discover.multimode.repository.MultiModeRepository
import com.pelvaro.work.common.discover.multimode.utils.Failure
import com.pelvaro.work.common.discover.multimode.utils.MultiModeUtils
import com.pelvaro.work.common.discover.multimode.utils.Result
import com.pelvaro.work.common.discover.multimode.utils.Success
import com.pelvaro.work.common.discover.multimode.utils.chain.Handler
import com.pelvaro.work.profile.model.EnrollmentProfile

/**
 * Base for enrollment profile handlers.
 */
abstract class EnrollmentProfileHandler(private val multiModeRepository: MultiModeRepository, val multiModeUtils: MultiModeUtils) :
    Handler<ProfileParams, EnrollmentProfileResult> {

    /**
     * Method for enrollment profile fetching and storing.
     *
     * @param context application context.
     * @param multiModeServerInfo given MultiMode server info necessary for the enrollment profile retrieval.
     * @return [Result] of the profile fetch and store.
     */
    fun fetchAndSaveEnrollmentProfileInternal(
            context: Context,
            multiModeServerInfo: MultiModeServerInfo
    ): Result<EnrollmentProfile> {
        val epResult = multiModeRepository.fetchEnrollmentProfile(context, multiModeServerInfo)
        // Only a Success is persisted. A Failure leaves any stored profile untouched and is passed
        // on unchanged.
        when (epResult) {
            is Success -> multiModeRepository.saveEnrollmentProfile(context, epResult.data)
            is Failure -> Unit
        }

        // The fetch result is returned as is, so the saving step never turns a Success into a
        // Failure here.
        return epResult
    }

    /**
     * Result builder for profile handlers.
     *
     * @param result result of the fetch call.
     * @param isInvitation flag indicating if the profile was fetched due to an invitation or regular way.
     * @param context application context.
     * @return [Result] object with the necessary data set.
     */
    fun buildResult(
            result: Result<EnrollmentProfile>, isInvitation: Boolean, context: Context
    ): Result<EnrollmentProfileResult> =
            when (result) {
                is Success ->
                    Success(
                            EnrollmentProfileResult(
                                    multiModeUtils.getMode(context),
                                    result.data.enrollmentType?.let { enrollmentType ->
                                        !enrollmentType.deviceManagementRequired
                                    }
                                            ?: false, isInvitation
                            )
                    )
                is Failure -> Failure(
                    Exception(
                            "Couldn't find the EP.",
                            result.exception
                    )
                )
            }

    /**
     * Default sets the port number based on the SSL flag.
     */
    fun getPort(useSsl: Boolean, port: Int): Int = if (port <= 0) if (useSsl) 443 else 80 else port
}
