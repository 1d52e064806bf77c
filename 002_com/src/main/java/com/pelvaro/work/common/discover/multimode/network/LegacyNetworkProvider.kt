/*
 * Declares an older request path: call runs a caller-supplied function with a
 * DeliveryServiceClient, a DSClientExecutionContext and a URL and returns its DSHttpResponse, and
 * readResponse turns such a response into a String.
 */
package com.pelvaro.work.common.discover.multimode.network

import android.content.Context

import com.pelvaro.work.deliveryservices.DSClientExecutionContext
import com.pelvaro.work.deliveryservices.DeliveryServiceClient
import com.pelvaro.work.deliveryservices.utilities.DSHttpResponse
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException

import java.io.IOException
import java.net.MalformedURLException
import java.net.URL

/**
 * Callers must handle both declared exceptions.
 */
interface LegacyNetworkProvider {
    /**
     * Kotlin does not force callers to handle these; the annotation makes Java callers catch both.
     */
    @Throws(MalformedURLException::class, DeliveryServicesException::class)
    fun call(
            context: Context,
            siteAddress: String,
            httpFunction: (DeliveryServiceClient, DSClientExecutionContext, URL) -> DSHttpResponse
    ): DSHttpResponse

    @Throws(IOException::class)
    fun readResponse(response: DSHttpResponse): String
}
