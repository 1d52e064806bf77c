/*
 * Stops analytics collection, then marks analytics as enabled again for the given context.
 */
package com.pelvaro.work.common.discover.multimode.utils

import android.content.Context

import com.pelvaro.work.analytics.AnalyticsHelper
import com.pelvaro.work.analytics.AnalyticsUtil

object AnalyticsProvider {

    fun reset(context: Context) {
        AnalyticsHelper.stopAnalytics()
        AnalyticsUtil.setAnalyticsEnabled(context, true)
    }
}
