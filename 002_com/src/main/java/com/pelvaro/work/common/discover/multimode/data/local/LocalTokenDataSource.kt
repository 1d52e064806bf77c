/*
 * Read-write slot for a login response, which may be null.
 */
package com.pelvaro.work.common.discover.multimode.data.local

import com.pelvaro.work.common.discover.multimode.authentication.token.LoginResponse

interface LocalTokenDataSource {
    var loginResponse: LoginResponse?
}
