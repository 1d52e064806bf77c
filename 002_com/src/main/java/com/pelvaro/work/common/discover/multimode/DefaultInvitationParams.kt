package com.pelvaro.work.common.discover.multimode

/**
 * The parts of an invitation link (host, SSL flag, port, path, user and token), built with
 * [Builder].
 */
data class DefaultInvitationParams(
    private val host: String?,
    private val useSsl: Boolean,
    private val port: Int,
    private val path: String?,
    private val token: String?,
    private val userName: String?
) : InvitationParams {
    override fun getHost(): String? = host
    override fun isUseSsl(): Boolean = useSsl
    override fun getPort(): Int = port
    override fun getPath(): String? = path
    override fun getToken(): String? = token
    override fun getUserName(): String? = userName

    /**
     * An invitation can be used when it names a host and carries a token; the port may be left
     * out (the scheme's default port is taken then).
     */
    override fun looksGood(): Boolean = !host.isNullOrBlank() && !token.isNullOrBlank()

    class Builder {
        private var host: String? = null
        private var useSsl = false
        private var port = 0
        private var path: String? = null
        private var token: String? = null
        private var userName: String? = null

        fun withHost(host: String?) = apply { this.host = host }
        fun withUseSsl(useSsl: Boolean) = apply { this.useSsl = useSsl }
        fun withPort(port: Int) = apply { this.port = port }
        fun withPath(path: String?) = apply { this.path = path }
        fun withToken(token: String?) = apply { this.token = token }
        fun withUserName(userName: String?) = apply { this.userName = userName }

        fun build() = DefaultInvitationParams(host, useSsl, port, path, token, userName)
    }
}
