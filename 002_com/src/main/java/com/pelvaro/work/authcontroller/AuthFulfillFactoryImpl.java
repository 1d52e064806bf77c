/*
 * Lazily created singleton that builds a UI fulfiller from an Android context. The context is cast
 * to the UI callback type, so it must implement that interface or build throws ClassCastException.
 * The fulfiller params carry the wrapped context with no auth handler.
 */
package com.pelvaro.work.authcontroller;

import android.content.Context;

import com.pelvaro.auth.AuthRequirementsFulfillerParams;
import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;

public class AuthFulfillFactoryImpl implements AuthFulfillFactory {
  private static AuthFulfillFactoryImpl instance = null;

  private AuthFulfillFactoryImpl() {
  }

  /**
   * Synchronized, so concurrent first calls still create only one instance.
   */
  public static synchronized AuthFulfillFactoryImpl getInstance() {
    if (instance == null) {
      instance = new AuthFulfillFactoryImpl();
    }
    return instance;
  }

  @Override
  public MixedModeAuthRequirementsFulfiller build(Context context) {
    AuthContextParams authContextParams = new AuthContextParams(new DSClientExecutionContext((IUIActivityCallback) context, context), null);
    AuthRequirementsFulfillerParams fulfillerParams = new AuthRequirementsFulfillerParams(null, true, authContextParams, null);
    return new UiAuthRequirementsFulfiller(fulfillerParams);
  }
}
