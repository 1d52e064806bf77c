/*
 * Makes no authentication call: it passes the silent enrollment map from the parameters straight
 * through as the result, and returns Failure when that map is null.
 */
package com.pelvaro.work.common.discover.multimode.authentication.enrollment

import com.pelvaro.work.common.discover.multimode.utils.Failure
import com.pelvaro.work.common.discover.multimode.utils.Result
import com.pelvaro.work.common.discover.multimode.utils.Success
import com.pelvaro.work.common.discover.multimode.utils.chain.Handler

object ProfileOwnerAuthenticationHandler : Handler<AuthenticateParams, AuthenticateResult> {
  override fun handle(parameters: AuthenticateParams): Result<AuthenticateResult> {
    return parameters.silentEnrollmentMap?.let {
      Success(AuthenticateResult(it))
    } ?: Failure(Exception("Silent enrollment map is null."))
  }
}
