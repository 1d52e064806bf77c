/*
 * Holds a server URL, user name, password and PIN for a login needing both.
 */
package com.pelvaro.work.common.discover.multimode.authentication

import kotlin.Pair

data class TwoFactorCredentials (override val serverUrl: String, override val userName: String, override val password: String, override val pin: String) :
    PasswordBasedCredentials, PinCredentials {
    override fun asPairs():Array<Pair<String, String>> {
        // Order is fixed: username, password, pin; serverUrl is left out.
        return arrayOf(
            Pair("username", userName),
            Pair("password", password),
            Pair("pin", pin))
    }
}
