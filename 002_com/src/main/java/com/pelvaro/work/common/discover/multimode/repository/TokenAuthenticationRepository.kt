/*
 * Authenticates credentials against the remote token source. Separately, it stores a LoginResponse
 * in the local token source, which is where the multi-mode repository looks for an existing token.
 */
package com.pelvaro.work.common.discover.multimode.repository

import com.pelvaro.work.common.discover.multimode.authentication.Credentials
import com.pelvaro.work.common.discover.multimode.authentication.token.LoginResponse
import com.pelvaro.work.common.discover.multimode.data.local.LocalTokenDataSource
import com.pelvaro.work.common.discover.multimode.data.remote.RemoteTokenDataSource
import com.pelvaro.work.common.discover.multimode.utils.Result
import com.pelvaro.work.log.Logger

class TokenAuthenticationRepository(
    private val remoteTokenDataSource: RemoteTokenDataSource,
    private val localTokenDataSource: LocalTokenDataSource,
    private val logger: Logger
) :
    TokenAuthenticator {
    override fun authenticate(credentials: Credentials): Result<LoginResponse> {
        return remoteTokenDataSource.authenticate(credentials)
    }

    /**
     * Replaces any login response stored before. authenticate never calls this, so callers must
     * save the result themselves.
     */
    fun saveToken(loginResponse: LoginResponse) {
        logger.d("Saving token.")
        localTokenDataSource.loginResponse = loginResponse
    }
}
