package com.pelvaro.work.common.discover.multimode.api

import com.pelvaro.work.common.discover.multimode.extensions.toUrl
import java.net.URL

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
