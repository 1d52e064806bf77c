/*
 * Authentication info variant that wraps the login response as its token.
 */
package com.pelvaro.work.common.discover.multimode.data

import com.pelvaro.work.common.discover.multimode.authentication.token.LoginResponse

class TokenAuthenticationInfo(val token: LoginResponse) : AuthenticationInfo
