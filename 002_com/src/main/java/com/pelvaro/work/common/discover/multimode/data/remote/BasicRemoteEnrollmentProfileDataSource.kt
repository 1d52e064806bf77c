/*
 * Fetches an enrollment profile from the multimode server. It sends a form POST for invitation
 * servers and a plain GET otherwise. fetchEnrollmentProfile builds the form from the invitation
 * parameters and passes it to fetch. fetch picks the HTTP verb by whether a form was given, and
 * both requests go to the URL built by buildEnrollmentProfileUrl.
 */
package com.pelvaro.work.common.discover.multimode.data.remote

import android.content.Context
import com.pelvaro.work.common.discover.multimode.MultiModeServerInfo
import com.pelvaro.work.common.discover.multimode.api.ApiService
import com.pelvaro.work.common.discover.multimode.data.AuthenticationInfo
import com.pelvaro.work.common.discover.multimode.extensions.buildEnrollmentProfileUrl
import com.pelvaro.work.common.discover.multimode.utils.Result
import com.pelvaro.work.log.Logger
import com.pelvaro.work.profile.model.EnrollmentProfile
import java.net.URL

class BasicRemoteEnrollmentProfileDataSource(
    private val apiService: ApiService,
    @Suppress("UNUSED_PARAMETER") private val logger: Logger
) : RemoteEnrollmentProfileDataSource {

    override fun fetchEnrollmentProfile(
        context: Context,
        multiModeServerInfo: MultiModeServerInfo,
        authenticationInfo: AuthenticationInfo
    ): Result<EnrollmentProfile> {
        // An invitation always produces a non-null map, so it is sent as a POST. This holds even
        // when invitationParams is null or both of its fields are null, in which case the form is
        // simply empty.
        return if (multiModeServerInfo.isInvitation) {
            val formContent =
                buildMap {
                    // Each null field is left out of the form rather than sent as an empty value,
                    // so the form can hold zero, one or two entries.
                    multiModeServerInfo.invitationParams?.run {
                        userName?.let { userName ->
                            put(USER_NAME, userName)
                        }
                        token?.let { token ->
                            put(UNIQUE_ID, token)
                        }
                    }
                }
            fetch(multiModeServerInfo.serverUrl, context, formContent)
        } else {
            fetch(multiModeServerInfo.serverUrl, context, null)
        }
    }

    private fun fetch(
        serverURL: URL,
        appContext: Context,
        formContent: Map<String, String>?
    ): Result<EnrollmentProfile> {
        return if (formContent != null) {
            apiService.httpPost(
                serverURL.buildEnrollmentProfileUrl(),
                appContext,
                formContent
            )
        } else {
            apiService.httpGet(
                serverURL.buildEnrollmentProfileUrl(),
                appContext
            )
        }
    }
}

/**
 * Form keys for the invitation user name and token as they appear in the POST body.
 */
private const val USER_NAME = "u"
private const val UNIQUE_ID = "t"
