/*
 * Sends one HTTPS request through the supplied SSL socket factory and turns the outcome into a
 * Result. call wraps downloadUrl, which opens the connection, sets timeouts, headers and the
 * method and body through configureHeaders and configureBody, connects, insists on HTTP 200 and
 * hands the response stream to the caller's deserializer. Headers and body must be set before
 * connecting, and the connection is always disconnected in a finally block.
 */
package com.pelvaro.work.common.discover.multimode.network

import com.pelvaro.work.common.discover.multimode.utils.Failure
import com.pelvaro.work.common.discover.multimode.utils.Result
import com.pelvaro.work.common.discover.multimode.utils.Success
import com.pelvaro.work.log.Logger

import java.io.BufferedOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.URL

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory

class NetworkProviderImpl(private val socketFactory: SSLSocketFactory, private val logger: Logger) : NetworkProvider {
    override fun <T : Any> call(
            method: NetworkProvider.Method,
            url: URL,
            requestBody: Body,
            headers: List<Pair<String, String>>,
            responseHandler: (InputStream) -> T?
    ): Result<T> {
        try {
            // A null from downloadUrl becomes a Failure. That happens when it swallows a non-IO
            // exception, when the stream is null, or when the handler returns null.
            downloadUrl(method, url, headers, requestBody, responseHandler)?.let {
                logger.d("httpGet(): success")
                return Success(it)
            } ?: run {
                logger.d("httpGet(): failure")
                return Failure(Exception("API Failure!"))
            }
        } catch (ex: IOException) {
            logger.e("fetchConfigurationRecord: ${ex.localizedMessage}")
            return Failure(ex)
        }
    }

    @Throws(IOException::class)
    fun <T> downloadUrl(
            method: NetworkProvider.Method,
            url: URL,
            headers: List<Pair<String, String>>,
            body: Body,
            deserializer: (InputStream) -> T
    ): T? {
        // Kept nullable so the finally block disconnects only a connection that was actually
        // opened and cast.
        var urlConnection: HttpsURLConnection? = null

        try {
            urlConnection = url.openConnection() as HttpsURLConnection
            urlConnection.apply {
                // The same constant bounds both waiting for data and establishing the connection.
                readTimeout = CONNECT_TIMEOUT_MS
                connectTimeout = CONNECT_TIMEOUT_MS
                sslSocketFactory = socketFactory
                configureHeaders(this, headers)
                configureBody(this, method, body)
                // For a POST with a body, getting the output stream in configureBody already opens
                // the connection, so this call then does nothing more.
                connect()
            }
            logger.d("downloadUrl() connect successful.")
            // Any status other than 200, including 201 or 204, is thrown here as an IOException
            // and passed on to the caller.
            urlConnection.responseCode.takeIf { it != HttpsURLConnection.HTTP_OK }?.let {
                throw IOException("HTTP error code: ${urlConnection.responseCode} message: ${urlConnection.responseMessage}")
            }
            logger.d("downloadUrl() de-serializing now...")
            // use closes the response stream before the finally block disconnects.
            return urlConnection.inputStream?.use { deserializer(it) }
        } catch (excp: Exception) {
            logger.e("downloadUrl() Failed with: ", excp)
            // Only IOExceptions reach the caller; others, such as a failed cast for a non-HTTPS
            // URL, are logged and end in a null result.
            if (excp is IOException) throw excp
        } finally {
            urlConnection?.disconnect()
        }
        return null
    }

    private fun configureHeaders(connection: HttpsURLConnection, headers: List<Pair<String, String>>) {
        headers.forEach { connection.setRequestProperty(it.first, it.second) }
    }

    @Throws(IOException::class)
    private fun configureBody(connection: HttpsURLConnection, method: NetworkProvider.Method, body: Body) {
        when (method) {
            NetworkProvider.Method.GET -> {
                connection.doInput = true
                connection.requestMethod = "GET"
            }
            NetworkProvider.Method.POST -> {
                connection.requestMethod = "POST"
                if (body.isNotEmpty) {
                    logger.d("configureBody() posting content.")
                    connection.setRequestProperty("Content-Type", body.contentType)
                    connection.doOutput = true
                    body.toByteArray().let {
                        // Must come before the output stream is requested. A 42-byte body is sent
                        // with a Content-Length of 42.
                        connection.setFixedLengthStreamingMode(it.size)
                        writeDataToStream(connection.outputStream, it)
                    }
                } else {
                    // The POST still goes out, with no Content-Type and no request body.
                    logger.w("configureBody() posting with empty body!")
                }
            }
        }
    }

    private fun writeDataToStream(outputStream: OutputStream, byteArray: ByteArray) {
        // Closing the buffered stream flushes it and closes the underlying stream, which the outer
        // use then closes again.
        outputStream.use { o: OutputStream? ->
            BufferedOutputStream(o).use { bo: BufferedOutputStream ->
                bo.write(byteArray)
            }
        }
    }
}
