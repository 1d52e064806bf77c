/*
 * Gives the chain factory the server flag and token-type check that its handler conditions read.
 */
package com.pelvaro.work.common.discover.multimode.authentication.enrollment

import com.pelvaro.work.common.discover.multimode.data.local.WorkUtilsProvider

interface AuthenticationChainFactoryArgumentFacade {
    val workUtilsProvider: WorkUtilsProvider
    val isCemAuthServer: Boolean

    fun isCemAuthTokenSupportedIdpTokenType(tokenType: Int): Boolean
}
