/*
 * Sends an enrollment-profile fetch to one of two remote data sources, chosen by whether the
 * server uses token or basic authentication, and passes profiles to be saved to the local data
 * source. For token servers it first gets a LoginResponse. That is either the one already held by
 * the local token source or one from a blocking authentication flow. It then wraps it as
 * TokenAuthenticationInfo for the token remote source.
 */
package com.pelvaro.work.common.discover.multimode.repository

import android.content.Context
import com.pelvaro.work.common.discover.multimode.MultiModeServerInfo
import com.pelvaro.work.common.discover.multimode.authentication.AuthenticationConfigurationParams
import com.pelvaro.work.common.discover.multimode.authentication.BlockingAuthenticationProvider
import com.pelvaro.work.common.discover.multimode.authentication.token.LoginResponse
import com.pelvaro.work.common.discover.multimode.data.TokenAuthenticationInfo
import com.pelvaro.work.common.discover.multimode.data.local.LocalMultiModeDataSource
import com.pelvaro.work.common.discover.multimode.data.local.LocalTokenDataSource
import com.pelvaro.work.common.discover.multimode.data.remote.RemoteEnrollmentProfileDataSource
import com.pelvaro.work.common.discover.multimode.utils.Failure
import com.pelvaro.work.common.discover.multimode.utils.Result
import com.pelvaro.work.common.discover.multimode.utils.Success
import com.pelvaro.work.log.Logger
import com.pelvaro.work.profile.model.EnrollmentProfile
import com.tellelin.R
import java.io.IOException

class MultiModeRepositoryImpl(
    private val localMultiModeDataSource: LocalMultiModeDataSource,
    private val basicRemoteEnrollmentProfileDataSource: RemoteEnrollmentProfileDataSource,
    private val tokenRemoteEnrollmentProfileDataSource: RemoteEnrollmentProfileDataSource,
    private val blockingAuthenticationProvider: BlockingAuthenticationProvider,
    private val localTokenDataSource: LocalTokenDataSource,
    private val logger: Logger
) : MultiModeRepository {
    /**
     * Calls to get enrollment profile in multi-mode
     */
    @Throws(IOException::class)
    override fun fetchEnrollmentProfile(
        appContext: Context,
        multiModeServerInfo: MultiModeServerInfo
    ): Result<EnrollmentProfile> {
        // isTokenBasedServer alone picks the branch, and basic servers never touch the token
        // sources or the authentication provider.
        return if (multiModeServerInfo.isTokenBasedServer) {
            logger.i("fetchEnrollmentProfile: Token based.")
            fetchTokenBased(multiModeServerInfo, appContext)
        } else {
            logger.i("fetchEnrollmentProfile: Basic based.")
            fetchUserAndPasswordBased(multiModeServerInfo, appContext)
        }
    }

    /**
     * Calls to save enrollment profile
     */
    override fun saveEnrollmentProfile(
        context: Context,
        enrollmentProfile: EnrollmentProfile
    ){
        logger.d("saveEnrollmentProfile() called with: enrollmentProfile = $enrollmentProfile")
        // Processing and storage are left entirely to the local data source. This method adds only
        // a debug log of the profile's string form.
        localMultiModeDataSource.processAndSaveEnrollmentProfile(context, enrollmentProfile)
    }

    /**
     * Fetches enrollment profile for username and password based server
     */
    @Throws(IOException::class)
    private fun fetchUserAndPasswordBased(
        multiModeServerInfo: MultiModeServerInfo,
        appContext: Context
    ): Result<EnrollmentProfile> {
        return basicRemoteEnrollmentProfileDataSource.fetchEnrollmentProfile(
            appContext,
            multiModeServerInfo
        )
    }

    /**
     * Fetches enrollment profile for token based server
     */
    @Throws(IOException::class)
    private fun fetchTokenBased(
        multiModeServerInfo: MultiModeServerInfo,
        appContext: Context
    ): Result<EnrollmentProfile> {
        val serverUrl = multiModeServerInfo.serverUrl.toString()
        val displayMode = multiModeServerInfo.displayMode()
        // These parameters are passed only to the blocking provider, so they matter only when no
        // login response is stored. The subtitle is a fixed credentials-message resource.
        val authenticationConfigurationParams = AuthenticationConfigurationParams(
            serverUrl,
            displayMode = displayMode,
            subtitleStringId = R.string.credentials_message
        )

        // A stored login response is reused as it is. Only when none is stored does the call block
        // on the authentication provider, whose Result may be Success or Failure.
        val token: Result<LoginResponse> = if (localTokenDataSource.loginResponse == null) {
            blockingAuthenticationProvider.startAuthentication(
                appContext,
                authenticationConfigurationParams
            )
        } else {
            // The stored value is read a second time here. If it has become null since the check,
            // an IllegalStateException is thrown instead of authenticating.
            localTokenDataSource.loginResponse?.let {
                Success(it)
            } ?: throw IllegalStateException("The CEM-AUTH-TOKEN should be already in the system")
        }
        return when (token) {
            is Success -> {
                val tokenAuthenticationInfo = TokenAuthenticationInfo(token.data)
                tokenRemoteEnrollmentProfileDataSource.fetchEnrollmentProfile(
                    appContext,
                    multiModeServerInfo,
                    tokenAuthenticationInfo
                )
            }

            is Failure -> {
                // The exception is moved into a new Failure because the token Result is typed for
                // LoginResponse, while this method returns one for EnrollmentProfile.
                Failure(token.exception)
            }
        }
    }
}
