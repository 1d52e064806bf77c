/*
 * Holds server URL, user name, PIN and an optional invitation token, and builds name/value pairs
 * from them.
 */
package com.pelvaro.work.common.discover.multimode.authentication

import kotlin.Pair

data class UserPinCredentials (override val serverUrl: String,
                               override val userName: String,
                               override val pin: String,
                               override val invitationToken: String? = null) :
    PinCredentials, InvitationCredentials {
    override fun asPairs(): Array<Pair<String, String>> {
        val listOfPairs = mutableListOf(
                Pair("username", userName),
                Pair("pin", pin))

        // A null token adds no pair: a token gives three pairs, null gives two.
        if (invitationToken != null) {
            listOfPairs.add(Pair("epasstoken", invitationToken))
        }

        return listOfPairs.toTypedArray()
    }
}
