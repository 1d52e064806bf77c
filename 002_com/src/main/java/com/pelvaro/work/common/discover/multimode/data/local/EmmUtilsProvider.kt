/*
 * Puts the device-owner check behind an interface so another implementation can be substituted.
 */
package com.pelvaro.work.common.discover.multimode.data.local

import android.content.Context

interface EmmUtilsProvider {
  fun isDeviceOwner(appContext: Context): Boolean
}
