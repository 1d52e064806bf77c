/*
 * Declares what the token authentication screen needs from its view model: it hands in credentials
 * and a Messenger, reports cancellation and unsupported actions, and observes authentication
 * status through LiveData.
 */
package com.pelvaro.work.common.discover.multimode.ui.tokenauthentication

import android.os.Messenger

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel

import com.pelvaro.work.common.discover.multimode.authentication.AuthenticationStatus
import com.pelvaro.work.common.discover.multimode.authentication.Credentials

abstract class AuthenticationViewModel : ViewModel() {
    abstract fun authenticate(credentials: Credentials)

    abstract var messenger: Messenger

    abstract val authenticationStatusLiveData: LiveData<AuthenticationStatus>

    abstract fun unsupportedOperation(name: String)

    abstract fun userCanceled()
}
