package com.pelvaro.work.common.discover.multimode.authentication

/**
 * Defines if any authentication error occurred.
 */
enum class AuthenticationStatus {
    /**
     * Only INVALID_CREDENTIALS names an error; the other two do not.
     */
    NO_ERROR, INVALID_CREDENTIALS, AUTHENTICATION_DONE
}
