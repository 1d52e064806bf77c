package com.pelvaro.work.common.discover.multimode.authentication

interface InvitationCredentials {
    /**
     * Carries the token sent under CREDENTIALS_INVITATION_TOKEN.
     */
    val invitationToken: String
}
