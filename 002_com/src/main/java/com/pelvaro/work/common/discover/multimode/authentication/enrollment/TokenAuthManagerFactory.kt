/*
 * Builds a new TokenAuthManager on each call, with a logger named after that class's simple name.
 */
package com.pelvaro.work.common.discover.multimode.authentication.enrollment

import com.pelvaro.work.authmanager.TokenAuthManager
import com.pelvaro.work.log.Logger

object TokenAuthManagerFactory {
  @JvmStatic
  fun build(): TokenAuthManager {
    return TokenAuthManager(Logger.getLogger(TokenAuthManager::class.java.simpleName))
  }
}
