/*
 * Contract for exchanging credentials for a login response, with failures carried in the `Result`.
 */
package com.pelvaro.work.common.discover.multimode.api

import com.pelvaro.work.common.discover.multimode.authentication.Credentials
import com.pelvaro.work.common.discover.multimode.authentication.token.LoginResponse
import com.pelvaro.work.common.discover.multimode.utils.Result

internal interface TokenApi {
    fun getToken(credentials: Credentials): Result<LoginResponse>
}
