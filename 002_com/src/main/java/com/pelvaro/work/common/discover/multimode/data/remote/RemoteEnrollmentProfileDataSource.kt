/*
 * Declares how a remote enrollment profile is fetched for a multimode server, with the outcome
 * wrapped in a Result of EnrollmentProfile.
 */
package com.pelvaro.work.common.discover.multimode.data.remote

import android.content.Context
import com.pelvaro.work.common.discover.multimode.MultiModeServerInfo
import com.pelvaro.work.common.discover.multimode.data.AuthenticationInfo
import com.pelvaro.work.common.discover.multimode.data.EmptyAuthenticationInfo
import com.pelvaro.work.common.discover.multimode.utils.Result
import com.pelvaro.work.profile.model.EnrollmentProfile

interface RemoteEnrollmentProfileDataSource {

    /**
     * authenticationInfo defaults to EmptyAuthenticationInfo, so callers without credentials can
     * leave it out. Each implementation decides whether it reads it.
     */
    fun fetchEnrollmentProfile(
        context: Context,
        multiModeServerInfo: MultiModeServerInfo,
        authenticationInfo: AuthenticationInfo = EmptyAuthenticationInfo()
    ): Result<EnrollmentProfile>
}
