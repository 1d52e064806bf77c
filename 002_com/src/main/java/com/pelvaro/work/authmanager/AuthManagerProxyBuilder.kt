/*
 * Wraps the given AuthManagerMDM in a new AuthManagerProxy on every call.
 */
package com.pelvaro.work.authmanager

object AuthManagerProxyBuilder {

    fun build(authManagerMdm: AuthManagerMDM): AuthManagerProxy {
        return AuthManagerProxy(authManagerMdm)
    }
}
