package com.pelvaro.work.common.discover.multimode.network

import com.pelvaro.work.common.discover.multimode.utils.Result

import java.io.InputStream
import java.net.URL

interface NetworkProvider {
    enum class Method { GET, POST }

    /**
     * The defaults make a bare GET. The response handler reads the response stream.
     */
    fun <T : Any> call(
            method: Method,
            url: URL,
            requestBody: Body = EmptyBody,
            headers: List<Pair<String, String>> = emptyList(),
            responseHandler: (InputStream) -> T?
    ): Result<T>
}
