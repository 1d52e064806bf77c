package com.pelvaro.work.common.discover.multimode.network

import com.pelvaro.work.common.discover.multimode.utils.Result

import java.io.InputStream
import java.net.URL

interface NetworkProvider {
    enum class Method { GET, POST }

    /**
     * The defaults make a bare GET. The deserializer reads the response stream.
     */
    fun <T> call(
            method: Method,
            url: URL,
            body: Body = EmptyBody,
            headers: List<Pair<String, String>> = emptyList(),
            deserializer: (InputStream) -> T
    ): Result<T>
}
