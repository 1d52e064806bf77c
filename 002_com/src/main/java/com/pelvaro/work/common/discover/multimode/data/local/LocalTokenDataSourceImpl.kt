/*
 * Keeps the login response in memory in one process-wide object. It starts as null, and its
 * accessors lock on that object.
 */
package com.pelvaro.work.common.discover.multimode.data.local

import com.pelvaro.work.common.discover.multimode.authentication.token.LoginResponse

object LocalTokenDataSourceImpl : LocalTokenDataSource {
    @get:Synchronized @set:Synchronized
    override var loginResponse: LoginResponse? = null
}
