package com.tellelin.communication.httpmdm

import android.content.Context

import com.pelvaro.sdk.ssl.androidnative.CitrixSSLSocketFactory
import com.pelvaro.work.authmanager.LaunchDarklyProxy
import com.pelvaro.work.common.WorkUtils
import com.pelvaro.work.common.androidkeystore.crypto.Utils
import com.pelvaro.work.featureflag.FeatureFlagController
import com.pelvaro.work.featureflag.LaunchDarklyFeatureAgent
import com.pelvaro.work.log.Logger

import java.net.URL

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory

/**
 *
 *
 * Class contains logic to check if HTTP MDM feature is enabled and if HTTP MDM end point is available
 * on enrolled server
 *
 */
class HttpMdmAvailability(private val mContext: Context) {

    private val launchDarklyProxy: LaunchDarklyProxy = LaunchDarklyProxy(LaunchDarklyFeatureAgent(mContext))

    /**
     * Check if shtp.rework feature flag is enabled and HTTP MDM end point is available on server
     *
     * @return - boolean value indicating if HTTP MDM endpoint is available for selecting HTTP MDM
     * as communication protocol
     */
    val isEnabled: Boolean
        get() {
            var enabled = false
            //Check flag status first, then end point availability
            if (launchDarklyProxy.getFlagStatus("shtp.rework") == 2) {
                if (endPointAvailability) {
                    enabled = true
                }
            }

            return enabled
        }

    val httpMdmConnection: HttpsURLConnection?
        get() {
            // read the connection details from shared preferences
            val preferences = mContext.getSharedPreferences("FileConn", android.content.Context.MODE_PRIVATE)
            val host = preferences.getString("ip", "")
            val port = preferences.getInt("port", 443)
            val path = preferences.getString("path", "zdm")
            val location = "https://$host:$port/$path/nps"
            var connection: HttpsURLConnection? = null
            try {
                val url = URL(location)
                connection = url.openConnection() as HttpsURLConnection
            } catch (ex: Exception) {
                logger.e("getHttpMdmConnection() failed to get connection", ex)
            }
            return connection
        }

    fun updateEndPointAvailability() {
        // Performs a blocking POST. On the main thread Android throws, and that exception is
        // caught and stored as unavailable.
        endPointAvailability = isEndPointAvailable(httpMdmConnection)
    }

    /**
     * Get flag status from server after device enrollment is finished and update shared preferences accordingly
     *
     */
    fun updateEndPointAvailabilityForEnrollment() {
        endPointAvailability = isEndPointAvailable(httpMdmConnection)
        // Flags are fetched only when they have never been synced. Otherwise the stored value is
        // kept.
        if (launchDarklyProxy.flagsNeverSynced()) {
            val statusFlags = launchDarklyProxy.fetchFlags()
            if (statusFlags["shtp.rework"] != null) {
                val status = statusFlags["shtp.rework"]
                FeatureFlagController.setOpsFlagInSharedPreferences("shtp.rework", status!!)
            } else {
                // Writes 3 so the key is present even when the fetch did not return it.
                FeatureFlagController.setOpsFlagInSharedPreferences("shtp.rework", 3)
            }
        }
    }

    /**
     * Get endPointAvailable flag value from shared preferences or direct boot aware shared preferences
     *
     * @return - boolean value indicating if HTTP MDM end point is available on server
     */
    /**
     * Update endPointAvailable flag value in shared preferences or direct boot aware shared preferences
     *
     */
    @get:JvmName("getEndPointAvailability")
    var endPointAvailability: Boolean
        get() {
            val isDirectBootSet = WorkUtils.isDirectBoot(mContext)
            // Before unlock, credential-encrypted preferences are unreadable, so direct boot
            // storage is used. Both paths default to false when nothing is stored.
            return if (isDirectBootSet) {
                Utils.getBoolean(Utils.getDirectbootSharedPref(), SHARED_PREF_HTTP_MDM_ENDPOINT_AVAILABLE, false, true)
            } else {
                mContext.getSharedPreferences("workSettings",
                        android.content.Context.MODE_PRIVATE).getBoolean(SHARED_PREF_HTTP_MDM_ENDPOINT_AVAILABLE, false)
            }
        }
        @JvmName("setEndPointAvailability")
        set(endPointAvailable) {
            // Writes both stores so either read path sees the same value. apply() persists
            // asynchronously.
            val editor = mContext.getSharedPreferences("workSettings", android.content.Context.MODE_PRIVATE).edit()
            editor.putBoolean(SHARED_PREF_HTTP_MDM_ENDPOINT_AVAILABLE, endPointAvailable).apply()

            // also store the value in the direct boot aware shared preferences
            Utils.putBoolean(Utils.getDirectbootSharedPref(), SHARED_PREF_HTTP_MDM_ENDPOINT_AVAILABLE, endPointAvailable, true)
        }

    /**
     * Checks if HTTP MDM end point is available on server by posting empty request and check response status code
     * status code 200 is success message
     *
     * @param con - HTTPS connection to server i.e. HTTP MDM end point
     * @return true - if connection was successful, false - otherwise
     */
    fun isEndPointAvailable(con: HttpsURLConnection?): Boolean {
        var isAvailable = false
        try {
            if (con != null) {
                con.readTimeout = HTTP_TIMEOUT
                con.connectTimeout = HTTP_TIMEOUT
                // Headers, socket factory and method must be set before connect(). A late call
                // throws, and the exception is caught as unavailable.
                con.sslSocketFactory = CitrixSSLSocketFactory.getSocketFactory() as SSLSocketFactory
                con.setRequestProperty(CONTENT_TYPE_HEADER, CONTENT_TYPE_HEADER_MULTIPART_MIXED_MELVEREN)
                con.setRequestProperty(USER_AGENT_HEADER, USER_AGENT_NPC_HC)
                con.setRequestProperty(ACCEPT_HEADER, ACCEPT_ALL)
                con.setRequestProperty(CONTENT_ENCODING_HEADER, CONTENT_ENCODING_BINARY)
                con.setRequestProperty(PRAGMA_HEADER, PRAGMA_NO_CACHE)
                con.setRequestProperty(RECONNECT_HEADER, RECONNECT_FALSE)
                // Sent with no body. Only the status code is checked.
                con.setRequestMethod("POST")
                con.connect()
                val statusCode = con.getResponseCode()
                // Only 200 counts. Any other code, including other 2xx codes, leaves the result
                // false.
                if (statusCode == HttpsURLConnection.HTTP_OK) {
                    isAvailable = true
                }
            }
        } catch (ex: Exception) {
            logger.e("isEndPointAvailable() failed to connect", ex)
        } finally {
            // Always disconnects, so the connection passed in cannot be reused after this call.
            con?.disconnect()
        }
        return isAvailable
    }

    companion object {

        private val logger = Logger.getLogger(HttpMdmAvailability::class.java.simpleName)
        /**
         * Milliseconds, applied to both connect and read, so one check can block for about 90
         * seconds.
         */
        private const val HTTP_TIMEOUT = 45000
        private const val CONTENT_TYPE_HEADER = "Content-Type"
        private const val CONTENT_TYPE_HEADER_MULTIPART_MIXED_MELVEREN = "multipart/x-mixed-melveren"
        private const val USER_AGENT_HEADER = "User-Agent"
        private const val USER_AGENT_NPC_HC = "NPC-HC/0.1"
        private const val ACCEPT_HEADER = "Accept"
        private const val ACCEPT_ALL = "*/*"
        private const val CONTENT_ENCODING_HEADER = "content-transfer-encoding"
        private const val CONTENT_ENCODING_BINARY = "binary"
        private const val PRAGMA_HEADER = "pragma"
        private const val PRAGMA_NO_CACHE = "no-cache"
        private const val RECONNECT_HEADER = "reconnect"
        private const val RECONNECT_FALSE = "false"
        private const val SHARED_PREF_HTTP_MDM_ENDPOINT_AVAILABLE = "httpMdmEndPointAvailable"
    }
}
