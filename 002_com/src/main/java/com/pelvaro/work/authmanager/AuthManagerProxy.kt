package com.pelvaro.work.authmanager

import android.content.Context
import com.pelvaro.work.authcontroller.MixedModeAuthRequirementsFulfiller
import com.pelvaro.work.profile.UserInputData
import com.tellelin.communication.ServletDef

/**
 * Forwards every call unchanged to the wrapped AuthManagerMDM and holds no state of its own.
 */
class AuthManagerProxy(private val authManagerMdm: AuthManagerMDM) {

    fun getFulfillEr(): MixedModeAuthRequirementsFulfiller {
        return authManagerMdm.fulfiller
    }

    fun authenticateMDMServer(
        sd: ServletDef?,
        invitationUrl: String?,
        context: Context,
        userInputData: UserInputData?
    ): Map<String, String>? {
        // Null sd, invitationUrl and userInputData are passed through as given, with no checks
        // here. The map is null when the user leaves the credential prompt.
        return authManagerMdm.authenticateMDMServer(sd, invitationUrl, context, userInputData)
    }

}
