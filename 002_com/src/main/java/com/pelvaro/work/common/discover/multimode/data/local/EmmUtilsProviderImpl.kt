/*
 * Answers the device-owner check by forwarding the application context to EMMUtil unchanged.
 */
package com.pelvaro.work.common.discover.multimode.data.local

import android.content.Context
import com.pelvaro.work.EMM.EMMUtil

object EmmUtilsProviderImpl: EmmUtilsProvider {
  override fun isDeviceOwner(appContext: Context) = EMMUtil.isDeviceOwner(appContext)
}
