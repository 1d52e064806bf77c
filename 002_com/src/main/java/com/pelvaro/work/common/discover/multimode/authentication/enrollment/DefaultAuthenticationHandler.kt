/*
 * Handles authentication with no token or invitation by sending the user's input data to the MDM
 * server through the auth manager proxy.
 */
package com.pelvaro.work.common.discover.multimode.authentication.enrollment

import com.pelvaro.work.authmanager.AuthManagerProxy
import com.pelvaro.work.common.discover.multimode.utils.Failure
import com.pelvaro.work.common.discover.multimode.utils.Result
import com.pelvaro.work.common.discover.multimode.utils.Success
import com.pelvaro.work.common.discover.multimode.utils.chain.Handler

class DefaultAuthenticationHandler(
    private val authManagerProxy: AuthManagerProxy,
) : Handler<AuthenticateParams, AuthenticateResult> {
    /**
     * The invitation URL is passed as null. A null userInputData throws IllegalArgumentException
     * instead of returning Failure. A non-null map from authenticateMDMServer becomes Success,
     * holding that map and the proxy's getFulfillEr() value. A null map becomes Failure.
     */
    override fun handle(parameters: AuthenticateParams): Result<AuthenticateResult> {
        return with(parameters) {
            authManagerProxy
                .authenticateMDMServer(
                    sd = servletDef,
                    invitationUrl = null,
                    context = context,
                    userInputData = requireNotNull(userInputData) { "Parameter userInput data can't be null!" },
                )?.let { Success(AuthenticateResult(map = it, fulfillEr = authManagerProxy.getFulfillEr())) }
                ?: Failure(Exception("Silent enrollment map is null."))
        }
    }
}
