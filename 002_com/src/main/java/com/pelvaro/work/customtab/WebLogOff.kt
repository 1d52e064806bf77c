/*
 * Starts the logout activity for a URL, but only when a Custom Tabs provider package is found.
 */
package com.pelvaro.work.customtab

import android.content.Context
import android.content.Intent
import android.util.Log

class WebLogOff {
    private val TAG:String = "WebLogOff"

    fun logoutSession(context: Context, logoutUrl:String){
        val customTabsHelper = CustomTabsHelper()
        val packageName: String? = customTabsHelper.getPackageNameToUse(context)
        Log.i(TAG, "!@ package name for cc tabs " + packageName.toString())
        if(!packageName.isNullOrEmpty()) {
            val ccTabLogoffIntent:Intent = CCTabDSAuthLogoutActivity.getCCTabDSAuthLogoutActivityIntent(context, logoutUrl)
            // Starting from the application context works because the intent already carries
            // FLAG_ACTIVITY_NEW_TASK.
            context.applicationContext.startActivity(
                ccTabLogoffIntent
            )
        }

    }
}
