/*
 * Declares one operation that exchanges Credentials for a LoginResponse wrapped in a Result. The
 * token authentication repository implements it.
 */
package com.pelvaro.work.common.discover.multimode.repository

import com.pelvaro.work.common.discover.multimode.authentication.Credentials
import com.pelvaro.work.common.discover.multimode.authentication.token.LoginResponse
import com.pelvaro.work.common.discover.multimode.utils.Result

interface TokenAuthenticator {
    /**
     * Method to authenticate user and get token
     */
    fun authenticate(credentials: Credentials): Result<LoginResponse>
}
