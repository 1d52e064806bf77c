/*
 * Supplies MDM credentials either by reusing a cached login bearer token or by running a blocking
 * interactive authentication against the server named in the user input. Both paths end in
 * legacyReturnMap, which combines the bearer with the stored username and, when requested, the
 * stored password or PIN from the shared credentials repository. This class only reads the token
 * cache and the repository. A failed authentication returns an empty map, while missing input or
 * missing stored values throw.
 */
package com.pelvaro.work.common.discover.multimode.authentication

import android.content.Context
import com.pelvaro.work.common.discover.multimode.data.local.LocalTokenDataSource
import com.pelvaro.work.common.discover.multimode.repository.UserCredentialsRepository
import com.pelvaro.work.common.discover.multimode.utils.Success
import com.pelvaro.work.log.Logger
import com.pelvaro.work.profile.UserInputData
import com.tellelin.R

/**
 * These are exact, case-sensitive entries looked for in credentialTypes, so an entry such as "PIN"
 * would not match.
 */
private const val PASSWORD = "password"
private const val PIN = "pin"

internal class CemTokenAuthRequirementsFulfill(
    private val context: Context,
    private val blockingAuthenticationProvider: BlockingAuthenticationProvider,
    private val localTokenDataSource: LocalTokenDataSource,
    private val userCredentialsRepository: UserCredentialsRepository,
    private val logger: Logger
) : CemTokenAuthRequirementsFulfillBase(logger) {

    @Suppress("TooGenericExceptionThrown")
    override fun fulfillMDMAuthRequirements(
        credentialTypes: List<String>,
        errorString: String?,
        username: String?,
        userInputData: UserInputData?
    ): Map<String, String> {

        // A non-null errorString forces a fresh authentication even when a login response is
        // cached, so a failed attempt is not answered with the same token.
        if (errorString == null && localTokenDataSource.loginResponse != null) {
            logger.i("fulfillMDMAuthRequirements() already authenticated.")
            // A cached response whose bearer is null throws instead of falling back to
            // re-authentication.
            localTokenDataSource.loginResponse?.bearer?.run { return legacyReturnMap(credentialTypes, this) }
                ?: throw IllegalStateException("The CEM-AUTH-TOKEN should be already in the system")
        } else {
            logger.i("fulfillMDMAuthRequirements() authenticating...with errorString? ${errorString != null}")
        }

        // This is checked before any authentication starts, and a null userInputData or a null
        // server URL throws IllegalArgumentException.
        val serverUrlOrEmailAddress = userInputData?.serverUrlOrEmailAddress
            ?: throw IllegalArgumentException("Server URL is expected!")

        val displayMode = getDisplayModeForMDM(credentialTypes)
        val result = blockingAuthenticationProvider.startAuthentication(
            context, AuthenticationConfigurationParams(
                serverUrlStr = serverUrlOrEmailAddress,
                username = username,
                displayMode = displayMode,
                subtitleStringId = R.string.credentials_message,
                errorString = errorString,
                invitationToken = userInputData.invitationToken
            )
        )

        logger.i("fulfillMDMAuthRequirements() done. Success: ${result.isSuccess}.")
        // Any result other than Success becomes an empty map rather than an exception.
        return when (result) {
            is Success -> legacyReturnMap(credentialTypes, result.data.bearer)
            else -> emptyMap()
        }
    }

    /**
     * Returns the authentication data in the legacy form expected by the calling client.
     *
     * The expected return depends on the requested auth types, and always uses the [userName] as well.
     * So it will look like this:
     * authData: [
     *      "cemAuthToken": bearer
     *      "username": [userName]
     *      "passcode": [pin] -- if credentialTypes contains "pin"
     *      "password": [password] -- if credentialTypes contains "password"
     *  ]
     */
    fun legacyReturnMap(credentialTypes: List<String>, bearer: String): Map<String, String> {
        // The username is required in every case; if the repository has none, orElseThrow raises
        // IllegalArgumentException even when a bearer token is available.
        val resultMap = mutableMapOf(
            "cemAuthToken" to bearer,
            "username" to userCredentialsRepository.userName.orElseThrow("username")
        )
        if (credentialTypes.contains(PASSWORD)) {
            resultMap += "password" to userCredentialsRepository.password.orElseThrow(PASSWORD)
        }
        if (credentialTypes.contains(PIN)) {
            resultMap += "passcode" to userCredentialsRepository.pin.orElseThrow(PIN)
        }
        return resultMap
    }

    /**
     * The property name goes into the message, for example "Element must never be null: pin".
     */
    private fun <T> T?.orElseThrow(property: String) : T =
        this ?: throw IllegalArgumentException("Element must never be null: $property")

}
