/*
 * Holds the process-wide view model factory, which defaults to the token one and can be swapped in
 * tests.
 */
package com.pelvaro.work.common.discover.multimode.authentication.token

import androidx.lifecycle.ViewModelProvider

object ViewModelFactoryFactory {
  var factory: ViewModelProvider.Factory = TokenAuthenticationViewModelFactory()
    private set

  fun setTestFactory(factory: ViewModelProvider.Factory) {
    this.factory = factory
  }
}
