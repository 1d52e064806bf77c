/*
 * Holds Basic-auth credentials and turns them into name/value pairs for a request.
 */
package com.pelvaro.work.common.discover.multimode.authentication

/**
 * Credentials required for a Basic authentication.
 */
data class BasicCredentials(
    override val serverUrl: String,
    override val userName: String,
    override val password: String,
    override val invitationToken: String? = null
) : PasswordBasedCredentials, InvitationCredentials {
    override fun asPairs(): Array<Pair<String, String>> {
        val list = mutableListOf(
            "username" to userName,
            "password" to password
        )

        // Username and password are always sent; the token pair is added only when a token is
        // present, giving two or three pairs.
        if (invitationToken != null) {
            list.add("epasstoken" to invitationToken)
        }

        return list.toTypedArray()
    }
}
