/*
 * Logs in with user credentials on the IO dispatcher. Only when the response reports success does
 * it save both the returned token and the credentials. A response with success false becomes a
 * Failure carrying its message, and repository failures pass through unchanged. cancel restarts
 * the first-time flow through WorkUtilsProvider, using the monitor's app context.
 */
package com.pelvaro.work.common.discover.multimode.authentication.token

import com.pelvaro.work.common.discover.multimode.authentication.Credentials
import com.pelvaro.work.common.discover.multimode.data.local.WorkUtilsProvider
import com.pelvaro.work.common.discover.multimode.repository.TokenAuthenticationRepository
import com.pelvaro.work.common.discover.multimode.repository.UserCredentialsRepository
import com.pelvaro.work.common.discover.multimode.utils.Failure
import com.pelvaro.work.common.discover.multimode.utils.Result
import com.pelvaro.work.common.discover.multimode.utils.Success
import com.pelvaro.work.log.Logger
import com.tellelin.monitor.Monitor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TokenAuthenticationUseCase(
    private val tokenAuthenticationRepository: TokenAuthenticationRepository,
    private val userCredentialsRepository: UserCredentialsRepository,
    private val workUtilsProvider: WorkUtilsProvider,
    private val logger: Logger
) {

  suspend fun authenticate(credentials: Credentials): Result<LoginResponse> {
    return withContext(Dispatchers.IO) {
      when (val result = tokenAuthenticationRepository.authenticate(credentials)) {
        is Success -> {
          with(result.data) {
            return@with if (success) {
              logger.d("authenticate: User authenticated.")
              // The token is saved before the credentials. Neither save runs on a rejected login,
              // so values stored earlier stay as they were.
              tokenAuthenticationRepository.saveToken(this)
              userCredentialsRepository.saveCredentials(credentials)
              result
            } else {
              logger.e("authenticate: Authentication failedL $message")
              Failure(Exception(message))
            }
          }
        }
        else -> result
      }
    }
  }

  /**
   * Runs on the IO dispatcher like authenticate and returns whatever startOverFromFTU returns.
   */
  suspend fun cancel() = withContext(Dispatchers.IO) {
    workUtilsProvider.startOverFromFTU(Monitor.getAppContext())
  }

}
