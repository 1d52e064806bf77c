/*
 * Fetches an enrollment profile through EnrollmentProfileApi using a token obtained earlier.
 * fetchEnrollmentProfile builds the profile URL from the server URL and takes the token from the
 * authentication info. It returns the API result unchanged after logging it: the success flag at
 * info level, and the server info, profile data or exception at debug level.
 */
package com.pelvaro.work.common.discover.multimode.data.remote

import android.content.Context
import com.pelvaro.work.common.discover.multimode.MultiModeServerInfo
import com.pelvaro.work.common.discover.multimode.api.EnrollmentProfileApi
import com.pelvaro.work.common.discover.multimode.data.AuthenticationInfo
import com.pelvaro.work.common.discover.multimode.data.TokenAuthenticationInfo
import com.pelvaro.work.common.discover.multimode.extensions.buildEnrollmentProfileUrl
import com.pelvaro.work.common.discover.multimode.utils.Failure
import com.pelvaro.work.common.discover.multimode.utils.Result
import com.pelvaro.work.common.discover.multimode.utils.Success
import com.pelvaro.work.log.Logger
import com.pelvaro.work.profile.model.EnrollmentProfile

class RemoteTokenEnrollmentProfileDataSource internal constructor(
    private val profileApiImpl: EnrollmentProfileApi,
    private val logger: Logger
) : RemoteEnrollmentProfileDataSource {

    override fun fetchEnrollmentProfile(
        context: Context,
        multiModeServerInfo: MultiModeServerInfo,
        authenticationInfo: AuthenticationInfo
    ): Result<EnrollmentProfile> {
        logger.i("fetchEnrollmentProfile() called.")
        logger.d("fetchEnrollmentProfile() called with: multiModeServerInfo = [$multiModeServerInfo]")
        // authenticationInfo must be a TokenAuthenticationInfo, because the cast throws
        // ClassCastException for any other type.
        val result = profileApiImpl.getEnrollmentProfile(
            multiModeServerInfo.serverUrl.buildEnrollmentProfileUrl(),
            (authenticationInfo as TokenAuthenticationInfo).token
        )
        logger.i("fetchEnrollmentProfile() result is : ${result.isSuccess}")
        // Success and Failure are matched separately to log either the profile data or the
        // exception. Any other Result type adds no debug line.
        if (result is Success) {
            logger.d("fetchEnrollmentProfile() data : ${result.data}")
        } else if (result is Failure) {
            logger.d("fetchEnrollmentProfile() exception : ${result.exception}")
        }
        return result
    }
}
