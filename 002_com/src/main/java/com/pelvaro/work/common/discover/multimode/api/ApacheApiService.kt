/*
 * Fetches an enrollment profile with an HTTP GET or a form POST and returns it as a Result.
 * httpGet and httpPost each store a request lambda in the shared httpFunction field and then call
 * fetchMultiModeProfile. That method passes the lambda to the LegacyNetworkProvider, checks the
 * response, reads the body and parses it with deserializeProfile. fetchMultiModeProfile therefore
 * relies on one of the two entry points having set httpFunction first. The nested
 * ApacheLegacyNetworkProvider builds the client and URL for each call and reads the response body
 * as a string.
 */
package com.pelvaro.work.common.discover.multimode.api

import android.content.Context
import com.pelvaro.work.authcontroller.ISFAuthHandler
import com.pelvaro.work.common.discover.multimode.MultiModeFactory
import com.pelvaro.work.common.discover.multimode.network.LegacyNetworkProvider
import com.pelvaro.work.common.discover.multimode.utils.Failure
import com.pelvaro.work.common.discover.multimode.utils.Result
import com.pelvaro.work.common.discover.multimode.utils.Success
import com.pelvaro.work.deliveryservices.DSClientExecutionContext
import com.pelvaro.work.deliveryservices.DeliveryServiceClient
import com.pelvaro.work.deliveryservices.utilities.DSHttpResponse
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException
import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters
import com.pelvaro.work.log.Logger
import com.pelvaro.work.profile.SFAuthHandlerSingleton
import com.pelvaro.work.profile.model.EnrollmentProfile
import com.google.gson.JsonSyntaxException
import org.apache.http.util.EntityUtils
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL

/**
 * Fetches the enrollment profile through a [LegacyNetworkProvider] built on Apache HTTP
 */
@Deprecated(message = "Do not use in new code.")
class ApacheApiService(
    private val legacyNetworkProvider: LegacyNetworkProvider,
    private val logger: Logger
) : ApiService {
    /**
     * Assigned by httpGet or httpPost just before each fetch. Reading it before any assignment
     * throws UninitializedPropertyAccessException, so calling fetchMultiModeProfile directly on a
     * fresh instance fails.
     */
    lateinit var httpFunction: (DeliveryServiceClient, DSClientExecutionContext, URL) -> DSHttpResponse

    @Throws(IOException::class)
    override fun httpGet(endpoint: String, appContext: Context): Result<EnrollmentProfile> {
        // The lambda delays the GET until the provider has built the client, execution context and
        // URL.
        httpFunction = { dsc, context, url -> dsc.get(context, url) }
        return fetchMultiModeProfile(endpoint, appContext)
    }

    @Throws(IOException::class)
    override fun httpPost(
        endpoint: String,
        appContext: Context,
        formContent: Map<String, String>
    ): Result<EnrollmentProfile> {
        // The lambda captures formContent and sends it as the POST body with a form-urlencoded
        // content type.
        httpFunction = { dsc, context, url ->
            dsc.post(context, url, HttpRequestParameters().apply {
                contentType = "application/x-www-form-urlencoded"
            }, formContent)
        }
        return fetchMultiModeProfile(endpoint, appContext)
    }


    /**
     * A null body or an empty array gives a Failure. Only JsonSyntaxException is turned into a Failure; other
     * exceptions propagate.
     */
    fun deserializeProfile(json: String?): Result<EnrollmentProfile> {
        return if (json == null) {
            Failure(Exception("Null body."))
        } else {
            try {
                // The body must be a JSON array, and only its first element is kept. For example,
                // an array of two profiles gives Success holding the first one.
                val profiles = MultiModeFactory.gSon.fromJson(json, Array<EnrollmentProfile>::class.java)
                if (profiles.isEmpty()) Failure(Exception("Empty profile list.")) else Success(profiles[0])
            } catch (jsonException: JsonSyntaxException) {
                Failure(jsonException)
            }
        }
    }

    @Throws(IOException::class)
    fun fetchMultiModeProfile(
        siteAddress: String,
        appContext: Context
    ): Result<EnrollmentProfile> {
        // Declared outside the try so the finally block can consume it after a return or an
        // exception.
        var resp: DSHttpResponse? = null
        try {
            resp = legacyNetworkProvider.call(
                appContext,
                siteAddress,
                httpFunction
            )
            // There are two gates, isSuccess and then an exact 200. A successful response with any
            // other code, such as 204, falls through to the Failure below.
            if (resp.isSuccess) {
                val responseCode = resp.statusCode
                logger.d("Received response code $responseCode for calling enrollment profile")
                if (responseCode == 200) {
                    logger.i("Successfully fetched enrollment profile")
                    // The body is read here, before finally consumes the response.
                    return deserializeProfile(legacyNetworkProvider.readResponse(resp))
                } else {
                    logger.d("Received HTTP $responseCode response to request for fetching enrollment profile")
                }
            } else {
                logger.d("Call to enrollment profile API was unsuccessful${resp.reasonPhrase}")
            }
            // Both the non-200 path and the unsuccessful path end here, with the reason phrase as
            // the message.
            return Failure(Exception(resp.reasonPhrase))
        } catch (malformEx: MalformedURLException) {
            logger.d("Error calling enrollment profile API", malformEx)
            return Failure(malformEx)
        } catch (dsExcept: DeliveryServicesException) {
            logger.d("Error calling enrollment profile API", dsExcept)
            return Failure(dsExcept)
        } finally {
            // Runs on every exit. resp is still null only if call itself threw.
            resp?.consume()
        }
    }

    /**
     * To call API            : Get HTTPResponse using Apache Client
     * To read Response       : Get string from response using Apache HttpEntity entity
     */
    class ApacheLegacyNetworkProvider : LegacyNetworkProvider {
        @Throws(MalformedURLException::class, DeliveryServicesException::class)
        override fun call(
            context: Context,
            siteAddress: String,
            httpFunction: (DeliveryServiceClient, DSClientExecutionContext, URL) -> DSHttpResponse
        ): DSHttpResponse {
            // A new client is built for each call from the site address and the auth handler
            // singleton.
            val dsc = DeliveryServiceClient(
                siteAddress,
                SFAuthHandlerSingleton.instance(null) as ISFAuthHandler,
                null
            )
            // An invalid address throws MalformedURLException here, after the client has been
            // built. fetchMultiModeProfile turns that into a Failure.
            val url = URL(siteAddress)
            return httpFunction(dsc, DSClientExecutionContext(null, context), url)
        }

        @Throws(IOException::class)
        override fun readResponse(response: DSHttpResponse): String {
            // Reads the whole entity into one string, which fetchMultiModeProfile passes to
            // deserializeProfile.
            return EntityUtils.toString(response.entity)
        }
    }
}
