/*
 * Contract for fetching an enrollment profile from an endpoint, authenticated by an earlier login
 * response. A bad endpoint may throw `MalformedURLException`.
 */
package com.pelvaro.work.common.discover.multimode.api

import com.pelvaro.work.common.discover.multimode.authentication.token.LoginResponse
import com.pelvaro.work.common.discover.multimode.utils.Result
import com.pelvaro.work.profile.model.EnrollmentProfile
import java.net.MalformedURLException

internal interface EnrollmentProfileApi {
    @Throws(MalformedURLException::class)
    fun getEnrollmentProfile(endpoint: String, loginResponse: LoginResponse): Result<EnrollmentProfile>
}
