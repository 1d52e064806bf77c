/*
 * Hands the view model provider a token view model built on a freshly assembled use case.
 */
package com.pelvaro.work.common.discover.multimode.authentication.token

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.pelvaro.work.common.discover.multimode.ui.tokenauthentication.AuthenticationViewModel
import com.pelvaro.work.common.discover.multimode.ui.tokenauthentication.TokenAuthenticationViewModel
import com.pelvaro.work.log.Logger

/**
 * Creates the token authentication view model together with its use case and dependencies.
 */
class TokenAuthenticationViewModelFactory : ViewModelProvider.Factory {
  /**
   * isAssignableFrom matches AuthenticationViewModel and its supertypes, so a request for any of
   * those gets a TokenAuthenticationViewModel through an unchecked cast. Each call builds a new
   * use case.
   */
  override fun <T : ViewModel> create(modelClass: Class<T>): T =
    if (modelClass.isAssignableFrom(AuthenticationViewModel::class.java)) {
      TokenAuthenticationViewModel(
        TokenAuthenticationUseCaseFactory.getUseCase(),
        Logger.getLogger(TokenAuthenticationViewModel::class.java.simpleName)
      ) as T
    } else {
      throw IllegalArgumentException("Unknown ViewModel class: $modelClass")
    }
}
