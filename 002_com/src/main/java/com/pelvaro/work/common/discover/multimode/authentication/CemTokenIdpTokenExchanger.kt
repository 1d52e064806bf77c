/*
 * Trades an identity-provider token for a bearer token by wrapping it in IdpCredentials and
 * running the token authentication use case synchronously.
 */
package com.pelvaro.work.common.discover.multimode.authentication

import com.pelvaro.work.common.discover.multimode.authentication.token.TokenAuthenticationUseCase
import com.pelvaro.work.common.discover.multimode.utils.Failure
import com.pelvaro.work.common.discover.multimode.utils.Result
import com.pelvaro.work.common.discover.multimode.utils.Success
import com.pelvaro.work.log.Logger
import kotlinx.coroutines.runBlocking

/**
 * Beware, exception may be thrown, handle it before SDK requests exchange.
 */
class CemTokenIdpTokenExchanger(
    private val tokenAuthenticationUseCase: TokenAuthenticationUseCase,
    private val logger: Logger
) {
    fun exchange(serverUrl: String, token: String): Result<String> {
        val credentials = IdpCredentials(serverUrl, token)
        // runBlocking holds the calling thread until the suspending authenticate call completes,
        // and any exception it throws is not caught here.
        val result = runBlocking { tokenAuthenticationUseCase.authenticate(credentials) }
        // A failure is logged and passed on with the same exception, while a success keeps only
        // the bearer.
        return when (result) {
            is Success -> Success(result.data.bearer)
            is Failure -> {
                logger.e("fulfillMDMAuthRequirements", result.exception)
                Failure(result.exception)
            }
        }
    }
}
