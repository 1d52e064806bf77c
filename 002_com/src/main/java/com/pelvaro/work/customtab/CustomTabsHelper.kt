package com.pelvaro.work.customtab

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.browser.customtabs.CustomTabsService

/**
 * Finds the browser that serves Custom Tabs: the default browser when it does, else the first
 * installed browser that does; null when none does.
 */
class CustomTabsHelper {

    fun getPackageNameToUse(context: Context): String? {
        val pm = context.packageManager
        val activityIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"))
        val defaultBrowser = pm.resolveActivity(activityIntent, 0)?.activityInfo?.packageName

        val supporting = pm.queryIntentActivities(activityIntent, PackageManager.MATCH_ALL)
            .map { it.activityInfo.packageName }
            .distinct()
            .filter { supportsCustomTabs(pm, it) }

        return if (defaultBrowser != null && supporting.contains(defaultBrowser)) defaultBrowser
        else supporting.firstOrNull()
    }

    private fun supportsCustomTabs(pm: PackageManager, packageName: String): Boolean {
        val serviceIntent = Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(packageName)
        return pm.resolveService(serviceIntent, 0) != null
    }
}
