/*
 * Extends the Credentials contract with a read-only user name property.
 */
package com.pelvaro.work.common.discover.multimode.authentication

interface UserCredentials : Credentials {
    val userName: String
}
