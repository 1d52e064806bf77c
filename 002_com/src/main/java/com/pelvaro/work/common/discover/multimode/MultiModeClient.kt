/*
 * Public contract for multi mode enrollment: questions about the current mode and server kind,
 * fetching and saving an enrollment profile, and finding one from invitation data and a token
 * type.
 */
package com.pelvaro.work.common.discover.multimode

import android.content.Context
import com.pelvaro.work.common.discover.multimode.profile.EnrollmentProfileResult
import com.pelvaro.work.common.discover.multimode.utils.Result
import com.pelvaro.work.deliveryservices.DSClientExecutionContext
import java.io.IOException
import java.net.URL

/**
 *
 * Interface for setting and getting multi mode data
 * and verifying the values.
 *
 * path: com.pelvaro.work.common.discover.multimode
 *
 */
public interface MultiModeClient {

    fun shouldEnrollMultiMode(): Boolean

    fun isMultiMode(context: Context): Boolean

    /**
     * MultiModeClientImpl computes this and isCemAuthServer once per instance and then returns the
     * cached value, which is why neither takes a context.
     */
    fun isIdp(): Boolean

    fun isCemAuthServer(): Boolean

    /**
     * In MultiModeClientImpl the profile is saved only when the fetch returns Success; other
     * results are dropped.
     */
    @Throws(IOException::class)
    fun fetchAndSaveEnrollmentProfile(context: DSClientExecutionContext, address: URL)

    /**
     * When invitation is non-null, map must hold a numeric "port" entry, or
     * IllegalArgumentException is thrown.
     */
    fun findMultiModeEnrollmentProfile(
        appContext: Context,
        invitation: String?,
        map: Map<String, String>,
        serverUrl: String?,
        tokenType: Int,
    ): Result<EnrollmentProfileResult>

    fun isCemAuthTokenSupportedIdpTokenType(tokenType: Int): Boolean
}
