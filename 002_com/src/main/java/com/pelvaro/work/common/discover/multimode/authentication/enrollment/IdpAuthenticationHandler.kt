/*
 * Forwards the servlet definition, UI callback, token and token type from the parameters to
 * TokenAuthManager.authenticateMDMServerWithTokenOrSso, and wraps whatever that call returns in
 * Success.
 */
package com.pelvaro.work.common.discover.multimode.authentication.enrollment

import com.pelvaro.work.authmanager.TokenAuthManager
import com.pelvaro.work.common.discover.multimode.utils.Result
import com.pelvaro.work.common.discover.multimode.utils.Success
import com.pelvaro.work.common.discover.multimode.utils.chain.Handler

class IdpAuthenticationHandler(private val authManager: TokenAuthManager) :
    Handler<AuthenticateParams, AuthenticateResult> {

  override fun handle(
      parameters: AuthenticateParams
  ): Result<AuthenticateResult> {
    // A null servletDef throws here instead of returning Failure, so callers of the chain must
    // expect an exception.
    val servletDef = parameters.servletDef ?: throw IllegalArgumentException("ServletDef can't be null!")

    val result = authManager.authenticateMDMServerWithTokenOrSso(
        servletDef, parameters.uiCallback, parameters.token,
        parameters.tokenType)

    return Success(AuthenticateResult(result))
  }
}
