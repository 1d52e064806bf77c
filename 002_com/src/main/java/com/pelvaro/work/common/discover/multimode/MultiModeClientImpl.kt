package com.pelvaro.work.common.discover.multimode

import android.content.Context
import com.pelvaro.work.common.discover.multimode.profile.EnrollmentProfileResult
import com.pelvaro.work.common.discover.multimode.profile.ProfileParams
import com.pelvaro.work.common.discover.multimode.repository.MultiModeRepository
import com.pelvaro.work.common.discover.multimode.utils.MultiModeUtils
import com.pelvaro.work.common.discover.multimode.utils.Result
import com.pelvaro.work.common.discover.multimode.utils.Success
import com.pelvaro.work.common.discover.multimode.utils.chain.HandlerChain
import com.pelvaro.work.deliveryservices.DSClientExecutionContext
import com.pelvaro.work.log.Logger
import com.tellelin.monitor.Monitor
import java.io.IOException
import java.net.URL

/**
 * Delegates mode and server checks to MultiModeUtils and profile lookup to handlerChain.
 */
internal class MultiModeClientImpl(
    private val logger: Logger,
    private val multiModeUtils: MultiModeUtils,
    private val multiModeRepository: MultiModeRepository,
    private val handlerChain: HandlerChain<ProfileParams, EnrollmentProfileResult>
) : MultiModeClient {

    /**
     * Def: Method to check if the device should enroll in multimode.
     */
    override fun shouldEnrollMultiMode() = multiModeUtils.shouldEnrollMultiMode()

    /**
     * Def: Method to check if the mode is multimode or not.
     */
    override fun isMultiMode(context: Context): Boolean = multiModeUtils.isMultiMode(context)

    /**
     * Def: Local property hold the idp status that is requested in lazy mode. Note: Don't try to cycle this request.
     */
    private val isIdpLazy: Boolean by lazy { multiModeUtils.isIdp(Monitor.getAppContext()) }

    /**
     * Def: Local property hold the cem auth server status that is requested in lazy mode. Note: Don't try to cycle this request.
     */
    private val isCemAuthServerLazy: Boolean by lazy {
        // Each lazy value is computed once per instance on first access and never refreshed, so
        // later changes to the stored state are not seen by isIdp() or isCemAuthServer().
        multiModeUtils.isCemAuthServer(Monitor.getAppContext())
    }

    /**
     * Def: Method to check if the server is idp or not.
     */
    override fun isIdp(): Boolean = isIdpLazy

    /**
     * Def: Method to check if the server is cem auth server or not.
     */
    override fun isCemAuthServer(): Boolean = isCemAuthServerLazy

    /**
     * Def: Forces to fetch a multimode enrollment profile and save to the persistent source.
     */
    @Throws(IOException::class)
    override fun fetchAndSaveEnrollmentProfile(context: DSClientExecutionContext, address: URL) {
        // Reads the cem-auth, two-factor and username-pin flags fresh from the context instead of
        // the cached lazy values.
        context.getApplicationContext().let { appContext ->
            val params = MultiModeServerInfo(
                serverUrl = address,
                isTokenBasedServer = multiModeUtils.isCemAuthServer(appContext),
                isTwoFactorAuthentication = multiModeUtils.isTwoFactorAuth(appContext),
                isUsernamePlusPin = multiModeUtils.isUsernamePin(appContext),
            )

            // Only a Success result is saved; any other result is dropped without an error,
            // leaving the stored profile unchanged.
            multiModeRepository.fetchEnrollmentProfile(appContext, params).let { result ->
                if (result is Success) {
                    multiModeRepository.saveEnrollmentProfile(appContext, result.data)
                }
            }
        }
    }

    /**
     * Def: Method to check the specified [tokenType] is one of the supported Idp token types by platform client
     */
    override fun isCemAuthTokenSupportedIdpTokenType(tokenType: Int): Boolean {
        return multiModeUtils.isCemAuthTokenSupportedIdpTokenType(tokenType)
    }

    /**
     * Def: Main method to get the multimode enrollment profile being passed by optional parameters.
     */
    override fun findMultiModeEnrollmentProfile(
        appContext: Context,
        invitation: String?,
        map: Map<String, String>,
        serverUrl: String?,
        tokenType: Int
    ): Result<EnrollmentProfileResult> {
        // Stays null without an invitation, and ProfileParams then carries null.
        var params: InvitationParams? = null

        if (invitation != null) {
            // Values come from map, not from the invitation string. A missing "port" throws
            // IllegalArgumentException, a non-numeric one throws NumberFormatException, and a
            // missing or non-"true" "usePortSSL" gives false.
            params = DefaultInvitationParams.Builder()
                .withUserName(map["user"])
                .withToken(map["token"])
                .withUseSsl(map["usePortSSL"].toBoolean())
                .withHost(map["ip"])
                .withPort(map["port"]?.toInt() ?: throw IllegalArgumentException("Port can't be null!"))
                .withPath(map["path"])
                .build()
        }

        logger.d(
            "findMultiModeEnrollmentProfile() " +
                    "invitationParams = [$params]"
        )

        // Whatever the chain returns is passed back unchanged.
        return handlerChain.handle(ProfileParams(appContext, serverUrl, params, tokenType), logger)
    }
}
