/*
 * Sends only the token, under CREDENTIALS_IDP_TOKEN, and leaves serverUrl outside the pairs.
 */
package com.pelvaro.work.common.discover.multimode.authentication

internal data class IdpCredentials(override val serverUrl: String, val token: String) : Credentials {
    override fun asPairs(): Array<Pair<String, String>> = arrayOf(CREDENTIALS_IDP_TOKEN to token)
}
