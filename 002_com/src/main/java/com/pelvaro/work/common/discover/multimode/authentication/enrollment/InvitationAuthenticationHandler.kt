/*
 * Authenticates with an invitation by resetting analytics for the given context and then calling
 * AuthManagerProxy.authenticateMDMServer with no servlet definition. A non-null result becomes
 * Success, paired with the proxy's getFulfillEr() value. Null becomes a generic Failure.
 */
package com.pelvaro.work.common.discover.multimode.authentication.enrollment

import com.pelvaro.work.authmanager.AuthManagerProxy
import com.pelvaro.work.common.discover.multimode.utils.AnalyticsProvider
import com.pelvaro.work.common.discover.multimode.utils.Failure
import com.pelvaro.work.common.discover.multimode.utils.Result
import com.pelvaro.work.common.discover.multimode.utils.Success
import com.pelvaro.work.common.discover.multimode.utils.chain.Handler

class InvitationAuthenticationHandler(private val authManagerProxy: AuthManagerProxy,
                                      private val analyticsProvider: AnalyticsProvider
) : Handler<AuthenticateParams, AuthenticateResult> {

  override fun handle(parameters: AuthenticateParams): Result<AuthenticateResult> {
    // The reset runs before the authentication call, so it happens even when authentication
    // returns null.
    analyticsProvider.reset(parameters.context)
    val result = authManagerProxy.authenticateMDMServer(
        null, parameters.invitation, parameters.context,
        parameters.userInputData)
    return result?.let {
      Success(AuthenticateResult(it, authManagerProxy.getFulfillEr()))
    } ?: Failure(java.lang.Exception("Something went wrong, check the logs."))
  }
}
