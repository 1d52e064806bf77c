/*
 * Contract for fetching an enrollment profile by GET or by form POST to an endpoint. Each returns
 * a `Result` but may still throw `IOException`.
 */
package com.pelvaro.work.common.discover.multimode.api

import android.content.Context
import com.pelvaro.work.common.discover.multimode.utils.Result
import com.pelvaro.work.profile.model.EnrollmentProfile
import java.io.IOException

interface ApiService {
    @Throws(IOException::class)
    fun httpGet(endpoint: String, appContext: Context): Result<EnrollmentProfile>

    @Throws(IOException::class)
    fun httpPost(endpoint: String, appContext: Context, formContent: Map<String, String>): Result<EnrollmentProfile>
}
