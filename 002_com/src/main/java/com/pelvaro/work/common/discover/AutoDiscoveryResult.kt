/*
 * Carries the results of an auto discovery run back to the caller as mutable fields that start
 * empty, except the server type, which starts as UNKNOWN.
 */
package com.pelvaro.work.common.discover

import com.pelvaro.work.Constants
import com.pelvaro.work.authmanager.accessgateway.authentication.AgAuthResult
import com.pelvaro.work.certificatehandling.keymanager.X509CtxKeyManager
import com.pelvaro.work.profile.UserInputData
import com.tellelin.autodiscovery.ServerInfo
import java.net.URL

/**
 * Def: DTO class to pass auto discovery results back to caller.
 */
internal class AutoDiscoveryResult {
    var userInputData: UserInputData? = null
    var url: URL? = null
    var serverType: Constants.ServerType = Constants.ServerType.UNKNOWN
    var keyManager: X509CtxKeyManager? = null
    var serverInfo: ServerInfo? = null
    var agAuthResult: AgAuthResult? = null

    /**
     * Calls the listener only when serverInfo has a domain name that is neither null nor empty.
     * The listener gets that domain and the same serverInfo. Because the function is inline, a
     * return inside the listener returns from the calling function.
     */
    inline fun whenValidDomainName(listener: (domain: String, info: ServerInfo) -> Unit) {
        val testDomain = serverInfo?.domainName
        if (!testDomain.isNullOrEmpty()) {
            listener(testDomain, serverInfo!!)
        }
    }
}
