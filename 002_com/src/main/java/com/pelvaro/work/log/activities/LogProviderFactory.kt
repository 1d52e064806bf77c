/*
 * Supplies a new MAMAppLogProvider for a context and possibly null package name on each call.
 */
package com.pelvaro.work.log.activities

import android.content.Context
import com.pelvaro.work.log.MAMAppLogProvider

object LogProviderFactory {
    fun getMamLogProvider(context: Context, packageName: String?): MAMAppLogProvider =
        MAMAppLogProvider(context, packageName)
}
