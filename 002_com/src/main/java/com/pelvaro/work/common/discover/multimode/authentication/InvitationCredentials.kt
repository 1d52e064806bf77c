package com.pelvaro.work.common.discover.multimode.authentication

interface InvitationCredentials {
    /**
     * Carries the token sent under CREDENTIALS_INVITATION_TOKEN; null when there is none.
     */
    val invitationToken: String?
}
