/*
 * Keeps credentials in one process-wide object whose three fields are each read and written under
 * that object's lock.
 */
package com.pelvaro.work.common.discover.multimode.repository

import com.pelvaro.work.common.discover.multimode.authentication.Credentials
import com.pelvaro.work.common.discover.multimode.authentication.PasswordBasedCredentials
import com.pelvaro.work.common.discover.multimode.authentication.PinCredentials
import com.pelvaro.work.common.discover.multimode.authentication.UserCredentials

object UserCredentialsRepositoryImpl : UserCredentialsRepository {
    @get:Synchronized
    @set:Synchronized
    override var userName: String? = null

    @get:Synchronized
    @set:Synchronized
    override var password: String? = null

    @get:Synchronized
    @set:Synchronized
    override var pin: String? = null

    /**
     * Each type check is separate. Credentials that implement several interfaces set several
     * fields, and a field whose interface is absent keeps its earlier value. The method holds no
     * lock across the writes.
     */
    override fun saveCredentials(credentials: Credentials) {
        if (credentials is UserCredentials) {
            userName = credentials.userName
        }
        if (credentials is PasswordBasedCredentials) {
            password = credentials.password
        }
        if (credentials is PinCredentials) {
            pin = credentials.pin
        }
    }
}
