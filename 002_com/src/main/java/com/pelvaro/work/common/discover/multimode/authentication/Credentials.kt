package com.pelvaro.work.common.discover.multimode.authentication

/**
 * Competence at this level: Pass everything to the server, no more. Everything necessary to identify the
 * [UserCredentials] must be passed here, unmodified.
 */
interface Credentials {
    val serverUrl: String
    /**
     * The pairs are sent to the server as they are, with no renaming or validation here.
     */
    fun asPairs(): Array<Pair<String, String>>
}
