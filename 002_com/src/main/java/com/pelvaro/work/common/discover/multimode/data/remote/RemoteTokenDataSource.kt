/*
 * Obtains a login token by passing credentials to TokenApi, acting as the remote
 * TokenAuthenticator. authenticate logs at info level whether the call succeeded. On failure it
 * also logs the exception at debug level. It then returns the TokenApi result unchanged.
 */
package com.pelvaro.work.common.discover.multimode.data.remote

import com.pelvaro.work.common.discover.multimode.api.TokenApi
import com.pelvaro.work.common.discover.multimode.authentication.Credentials
import com.pelvaro.work.common.discover.multimode.authentication.token.LoginResponse
import com.pelvaro.work.common.discover.multimode.repository.TokenAuthenticator
import com.pelvaro.work.common.discover.multimode.utils.Failure
import com.pelvaro.work.common.discover.multimode.utils.Result
import com.pelvaro.work.log.Logger

class RemoteTokenDataSource internal constructor(
    private val tokenApi: TokenApi,
    private val logger: Logger
) : TokenAuthenticator {

    override fun authenticate(credentials: Credentials): Result<LoginResponse> {
        val result = tokenApi.getToken(credentials)
        logger.i("authenticate() is successful: ${result.isSuccess}")
        // Only a Failure carries an exception to log; on success only the success flag is written.
        if (result is Failure) {
            logger.d("authenticate() exception : ${result.exception}")
        }
        return result
    }
}
