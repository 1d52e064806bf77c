/*
 * Declares a builder that turns an Android context into a mixed-mode fulfiller.
 */
package com.pelvaro.work.authcontroller;

import android.content.Context;

public interface AuthFulfillFactory {
  public MixedModeAuthRequirementsFulfiller build(Context context);
}
