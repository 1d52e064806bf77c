/*
 * Drives token-based sign-in for a screen. authenticate runs the use case in viewModelScope, sends
 * a successful LoginResponse through the messenger and publishes the outcome through LiveData.
 * userCanceled asks the use case to cancel and notifies the messenger straight away.
 */
package com.pelvaro.work.common.discover.multimode.ui.tokenauthentication

import android.os.Messenger

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.pelvaro.work.common.discover.multimode.authentication.AuthenticationStatus
import com.pelvaro.work.common.discover.multimode.authentication.Credentials
import com.pelvaro.work.common.discover.multimode.authentication.token.LoginResponse
import com.pelvaro.work.common.discover.multimode.authentication.token.TokenAuthenticationUseCase
import com.pelvaro.work.common.discover.multimode.extensions.sendAuthenticationCanceled
import com.pelvaro.work.common.discover.multimode.extensions.sendAuthenticationResult
import com.pelvaro.work.common.discover.multimode.utils.Failure
import com.pelvaro.work.common.discover.multimode.utils.Success
import com.pelvaro.work.log.Logger

import kotlinx.coroutines.launch

class TokenAuthenticationViewModel(
    private val tokenAuthenticationUseCase: TokenAuthenticationUseCase,
    private val logger: Logger
) : AuthenticationViewModel() {

    /**
     * Must be assigned before authenticate or userCanceled runs, because reading it unset throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var messenger: Messenger

    /**
     * Only written from coroutines on viewModelScope, which runs on the main thread, so setting
     * value is allowed.
     */
    private val _authenticationStatus = MutableLiveData<AuthenticationStatus>()
    override val authenticationStatusLiveData: LiveData<AuthenticationStatus> = _authenticationStatus

    override fun authenticate(credentials: Credentials) {
        logger.d("authenticate() called")

        viewModelScope.launch {
            val result = tokenAuthenticationUseCase.authenticate(credentials)
            // On Success the response is sent before AUTHENTICATION_DONE is published; on Failure
            // the error is logged and INVALID_CREDENTIALS is published without contacting the
            // messenger.
            if (result is Success) {
                val loginResponse: LoginResponse = result.data

                messenger.sendAuthenticationResult(loginResponse)
                _authenticationStatus.value = AuthenticationStatus.AUTHENTICATION_DONE
            } else if (result is Failure) {
                logger.e("authenticate: isFailure", result.exception)
                _authenticationStatus.value = AuthenticationStatus.INVALID_CREDENTIALS
            }
        }
    }

    override fun userCanceled() {
        // The cancel runs in a coroutine, so the canceled message below may go out before the use
        // case has finished cancelling.
        viewModelScope.launch {
            tokenAuthenticationUseCase.cancel()
        }

        messenger.sendAuthenticationCanceled()
    }

    override fun unsupportedOperation(name: String) {
        logger.w("unsupportedOperation() called with: name = [$name]")
    }

}
