/*
 * User credentials for invitation sign-in, carrying no password or PIN.
 */
package com.pelvaro.work.common.discover.multimode.authentication

/**
 * this implements enterprise passport token and server URL.
 */
internal data class InvitationUrlOnly(
    override val serverUrl: String,
    override val userName: String,
    override val invitationToken: String
) : UserCredentials,
    InvitationCredentials {
    /**
     * Produces two pairs, the username followed by the invitation token, and does not include
     * serverUrl.
     */
    override fun asPairs(): Array<Pair<String, String>> =
        arrayOf(CREDENTIALS_USERNAME to userName, CREDENTIALS_INVITATION_TOKEN to invitationToken)
}
