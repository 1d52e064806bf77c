/*
 * Exchanges the caller's token through CemTokenIdpTokenExchanger, then authenticates with the
 * exchanged value through TokenAuthManager. A failed exchange ends the handler with a Failure
 * carrying the same exception. Otherwise the manager's return value is wrapped in Success.
 */
package com.pelvaro.work.common.discover.multimode.authentication.enrollment

import com.pelvaro.work.authmanager.TokenAuthManager
import com.pelvaro.work.common.discover.multimode.authentication.CemTokenIdpTokenExchanger
import com.pelvaro.work.common.discover.multimode.utils.Failure
import com.pelvaro.work.common.discover.multimode.utils.Result
import com.pelvaro.work.common.discover.multimode.utils.Success
import com.pelvaro.work.common.discover.multimode.utils.chain.Handler

class IdpCemAuthTokenAuthenticationHandler(
    private val tokenAuthManager: TokenAuthManager,
    private val cemTokenIdpTokenExchanger: CemTokenIdpTokenExchanger
) : Handler<AuthenticateParams, AuthenticateResult> {

  override fun handle(parameters: AuthenticateParams): Result<AuthenticateResult> {
    // The server and the token are both required; null for either throws rather than yielding
    // Failure.
    val mdmServerUrl =
        parameters.servletDef?.server ?: throw IllegalArgumentException("Server URL can't be null!")

    val oauthToken = parameters.token ?: throw IllegalArgumentException("Oauth token can't be null!")

    val oauthResult = cemTokenIdpTokenExchanger.exchange(mdmServerUrl, oauthToken)
    return if (oauthResult is Failure) {
      Failure(oauthResult.exception)
    } else {
      // Reaching this branch means the exchange did not fail, and the cast takes the exchanged
      // token from its data.
      Success(
          AuthenticateResult(
              tokenAuthManager.authenticateMdmServerWithCemAuthToken(
                  parameters.servletDef, parameters.uiCallback, (oauthResult as Success).data)))
    }
  }
}
