/*
 * Defines the contract for getting an enrollment profile from a multi-mode server, which may throw
 * IOException, and for saving a fetched profile through a given Context.
 */
package com.pelvaro.work.common.discover.multimode.repository

import android.content.Context
import com.pelvaro.work.common.discover.multimode.MultiModeServerInfo
import com.pelvaro.work.common.discover.multimode.utils.Result
import com.pelvaro.work.profile.model.EnrollmentProfile
import java.io.IOException

interface MultiModeRepository {
    @Throws(IOException::class)
    fun fetchEnrollmentProfile(
        appContext: Context,
        multiModeServerInfo: MultiModeServerInfo
    ): Result<EnrollmentProfile>

    fun saveEnrollmentProfile(context: Context, enrollmentProfile: EnrollmentProfile)
}
