/*
 * Authenticates a workspace by reading the servlet definition and UI callback from the parameters,
 * ignoring any token they carry, and wrapping the TokenAuthManager result in Success.
 */
package com.pelvaro.work.common.discover.multimode.authentication.enrollment

import com.pelvaro.work.authmanager.TokenAuthManager
import com.pelvaro.work.common.discover.multimode.utils.Result
import com.pelvaro.work.common.discover.multimode.utils.Success
import com.pelvaro.work.common.discover.multimode.utils.chain.Handler

class WorkspaceAuthenticationHandler(private val tokenAuthManager: TokenAuthManager) :
    Handler<AuthenticateParams, AuthenticateResult> {

  override fun handle(parameters: AuthenticateParams): Result<AuthenticateResult> {
    // A null servletDef throws here rather than producing Failure.
    val servletDef = parameters.servletDef ?: throw IllegalArgumentException("ServletDef can't be null!")
    // No token; 3 is the SSO token type
    val result = tokenAuthManager.authenticateMDMServerWithTokenOrSso(
        servletDef, parameters.uiCallback, null, 3)

    return Success(AuthenticateResult(result))
  }
}
