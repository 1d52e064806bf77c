package com.pelvaro.work.common.discover.multimode.authentication

/**
 * Implements password token and username.
 */
interface PasswordBasedCredentials : UserCredentials {
    /**
     * Implementations expose the password in addition to the username.
     */
    val password: String
}
