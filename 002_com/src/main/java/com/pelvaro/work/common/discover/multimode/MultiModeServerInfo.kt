/*
 * Holds what discovery learned about one server and picks the login screen layout from its flags.
 */
package com.pelvaro.work.common.discover.multimode

import com.pelvaro.work.authcontroller.AuthToUIData
import java.net.URL

data class MultiModeServerInfo(
    val isInvitation: Boolean = false,
    val serverUrl: URL,
    val invitationParams: InvitationParams? = null,
    val isTokenBasedServer: Boolean = false,
    val isTwoFactorAuthentication: Boolean = false,
    var isUsernamePlusPin: Boolean = false,
) {

    /**
     * Two-factor wins over username-plus-PIN: with both true the result is PASSWORD_AND_TOKEN, and
     * with neither true it is PASSWORD_ONLY.
     */
    fun displayMode(): AuthToUIData.DisplayMode {
        return when {
            isTwoFactorAuthentication -> AuthToUIData.DisplayMode.PASSWORD_AND_TOKEN
            isUsernamePlusPin -> AuthToUIData.DisplayMode.MDM_TOKEN_ONLY
            else -> AuthToUIData.DisplayMode.PASSWORD_ONLY
        }
    }
}
