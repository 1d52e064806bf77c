/*
 * Fetches an enrollment profile with a GET through `NetworkProvider`, sending the login response
 * as headers. The body is parsed as an array of profiles and the first one is kept. The outcome is
 * logged and rewrapped as a typed `Result`.
 */
package com.pelvaro.work.common.discover.multimode.api

import com.pelvaro.work.common.discover.multimode.authentication.token.LoginResponse
import com.pelvaro.work.common.discover.multimode.extensions.deSerializedAs
import com.pelvaro.work.common.discover.multimode.extensions.toUrl
import com.pelvaro.work.common.discover.multimode.network.EmptyBody
import com.pelvaro.work.common.discover.multimode.network.NetworkProvider
import com.pelvaro.work.common.discover.multimode.utils.Failure
import com.pelvaro.work.common.discover.multimode.utils.Result
import com.pelvaro.work.common.discover.multimode.utils.Success
import com.pelvaro.work.log.Logger
import com.pelvaro.work.profile.model.EnrollmentProfile
import java.net.MalformedURLException

internal class EnrollmentProfileApiImpl(
    private val networkProvider: NetworkProvider,
    private val logger: Logger
) : EnrollmentProfileApi {
    @Throws(MalformedURLException::class)
    override fun getEnrollmentProfile(endpoint: String, loginResponse: LoginResponse): Result<EnrollmentProfile> {
        // The handler returns null when parsing yields null. Otherwise it keeps only the first
        // profile of the array.
        val result = networkProvider.call(
            NetworkProvider.Method.GET,
            endpoint.toUrl(),
            EmptyBody,
            loginResponse.asHeader,
            responseHandler = { response -> response.deSerializedAs(Array<EnrollmentProfile>::class.java)?.first() }
        )
        // Each branch builds a new `Result` of type `EnrollmentProfile`, and `apply` logs after it
        // is built. Success is logged at info level, failure at error level with its exception.
        return when (result) {
            is Success -> Success(result.data).apply {
                logger.i("getEnrollmentProfile() success.")
            }
            is Failure -> Failure<EnrollmentProfile>(result.exception).apply {
                logger.e("getEnrollmentProfile()", result.exception)
            }
        }
    }
}
