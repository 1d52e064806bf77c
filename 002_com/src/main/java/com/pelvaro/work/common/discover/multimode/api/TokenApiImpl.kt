package com.pelvaro.work.common.discover.multimode.api

import com.pelvaro.work.common.discover.multimode.authentication.Credentials
import com.pelvaro.work.common.discover.multimode.authentication.token.LoginResponse
import com.pelvaro.work.common.discover.multimode.extensions.deSerializedAs
import com.pelvaro.work.common.discover.multimode.extensions.prependHttps
import com.pelvaro.work.common.discover.multimode.extensions.toUrl
import com.pelvaro.work.common.discover.multimode.network.NetworkProvider
import com.pelvaro.work.common.discover.multimode.network.asFormEncodedBody
import com.pelvaro.work.common.discover.multimode.utils.Failure
import com.pelvaro.work.common.discover.multimode.utils.Result
import com.pelvaro.work.common.discover.multimode.utils.Success
import com.pelvaro.work.log.Logger
import com.pelvaro.work.util.httputilities.UserAgentHelper
import com.google.gson.annotations.SerializedName
import java.net.URL

internal class TokenApiImpl(
    private val networkProvider: NetworkProvider,
    private val logger: Logger
) : TokenApi {
    override fun getToken(credentials: Credentials): Result<LoginResponse> {
        val result = networkProvider.call(
            method = NetworkProvider.Method.POST,
            // The https scheme is prepended first so a bare host can still be parsed as a URL.
            url = credentials.serverUrl.buildLoginApiUrl { it.prependHttps() },
            requestBody = credentials.asPairs().asFormEncodedBody(),
            headers = listOf(
                "User-Agent" to UserAgentHelper.getUserAgentString()
            ),
            responseHandler = { response ->
                response.deSerializedAs(LoginResponseDto::class.java)
            }
        )
        return when (result) {
            is Success -> {
                // Only the token length is logged, not the token itself.
                logger.d("getToken() success. Token length is: ${result.data.jwtToken?.length}")
                Success(
                    LoginResponse(
                        result.data.jwtToken ?: run {
                            logger.w("Received null token! isSuccess: ${result.isSuccess}")
                            "unknown"
                        },
                        result.data.success,
                        result.data.message ?: "unknown",
                        result.data.username ?: "unknown"
                    )
                )
            }
            is Failure -> Failure<LoginResponse>(result.exception).apply {
                logger.d("getToken() failure", result.exception)
            }
        }
    }

    /**
     * Maps the JSON keys of the login reply. The string fields are nullable because keys absent
     * from the reply are left null.
     */
    data class LoginResponseDto(
        @SerializedName("token") val jwtToken: String?,
        @SerializedName("success") val success: Boolean,
        @SerializedName("message") val message: String?,
        @SerializedName("username") val username: String?
    )
}

/**
 * Creates a login api url from a string.
 *
 * It's the responsibility of the developer to provide a valid Citrix server url as a string
 * that contains the protocol and host. Port 8443 is used unless a port is provided,
 * and "/Citrix/$login" is added at the end.
 * Example: https://server.example:5618 -> https://server.example:5618/Citrix/$login
 * Example: http://server.example -> https://server.example:8443/Citrix/$login
 *
 * @param fixString A method that will be called to get a (potentially) fixed url string, with
 * an argument that is the previous url string. By default, it does nothing.
 */
fun String.buildLoginApiUrl(fixString: (String) -> String = { it }): URL {
    // Only the host and port of the parsed URL are kept; scheme, path and query are dropped, so
    // the result is always https.
    fixString(this).toUrl().let { url ->
        val port = if (url.port < 0) 8443 else url.port
        val host = url.host
        return URL("https://$host:$port/Citrix/\$login")
    }
}
