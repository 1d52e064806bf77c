/*
 * Holds nullable user name, password and PIN values and stores them from a Credentials object.
 */
package com.pelvaro.work.common.discover.multimode.repository

import com.pelvaro.work.common.discover.multimode.authentication.Credentials

interface UserCredentialsRepository {
    fun saveCredentials(credentials: Credentials)
    var userName: String?
    var password: String?
    var pin: String?
}
