/*
 * Opens a logout URL in a Custom Tab and closes itself once the tab's loading settles. onCreate
 * reads the URL and binds the Custom Tabs service through CustomTabActivityHelper. When the helper
 * reports a connection, onCustomTabsConnected builds a session carrying a NavigationCallback and
 * launches the tab. That callback later calls onNavigationFinished, which starts this activity
 * again over the tab. The binding and the connection callback are held from onCreate until
 * onDestroy releases them.
 */
package com.pelvaro.work.customtab

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent

class CCTabDSAuthLogoutActivity : AppCompatActivity(), NavigationFinishedCallback, ConnectionCallback {

    private val TAG: String = "CCTabsBaseActivity"
    private val customTabActivityHelper: CustomTabActivityHelper = CustomTabActivityHelper()
    private val customTabsHelper: CustomTabsHelper = CustomTabsHelper()
    /**
     * Null or empty when no Custom Tabs provider is found, in which case no service is bound and
     * no tab opens.
     */
    private var packageNameForCustomTab: String? = null
    private var launchUrl:String? = null


    companion object {
        const val EXTRA_LAUNCH_URL: String = "extra_launch_url"

        /**
         * FLAG_ACTIVITY_NEW_TASK lets callers start this activity from a non-activity context, as
         * WebLogOff does with the application context.
         */
        fun getCCTabDSAuthLogoutActivityIntent(context: Context, launchUrl: String): Intent {
            var intent: Intent = Intent(context, CCTabDSAuthLogoutActivity::class.java)
            intent.putExtra(EXTRA_LAUNCH_URL, launchUrl)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        launchUrl = intent.getStringExtra(EXTRA_LAUNCH_URL)
        bindService(this)
        // The tab is launched only from onCustomTabsConnected, so nothing opens until the bound
        // service reports back.
        customTabActivityHelper.setConnectionCallback(this)

    }


    private fun bindService(context: Context) {
        packageNameForCustomTab = customTabsHelper.getPackageNameToUse(this)
        if(!packageNameForCustomTab.isNullOrEmpty()) {
            Log.i(TAG,"!@  packageName  "+packageNameForCustomTab.toString())
            customTabActivityHelper.bindCustomTabsService(packageNameForCustomTab, context)
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        customTabActivityHelper.unbindCustomTabsService(this)
        customTabActivityHelper.setConnectionCallback(null)

    }


    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        finish()

    }

    private fun startCustomChromeTab(uri: Uri) {
        // getSession returns null before a client connects, and the navigation callback only takes
        // effect when a session exists.
        val customTabsIntent = CustomTabsIntent.Builder(customTabActivityHelper.getSession(NavigationCallback(this)))
            .setShowTitle(false)
            .build()
        customTabActivityHelper.openCustomTab(packageNameForCustomTab,this, customTabsIntent, uri)
    }

    override fun onNavigationFinished() {
        // This intent has no EXTRA_LAUNCH_URL, so any instance created from it reads a null URL
        // and never opens a second tab.
        val intent = Intent(applicationContext, CCTabDSAuthLogoutActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        applicationContext.startActivity(intent)
    }

    override fun onCustomTabsConnected() {
        Log.d(TAG, "!@ onCustomTabsConnected ")
        launchUrl?.let {
            Log.d(TAG, "!@ launching custom tab... ")
            val uri: Uri = Uri.parse(it.toString());
            startCustomChromeTab(uri)
        }


    }

    override fun onCustomTabsDisconnected() {
        Log.d(TAG, " onCustomTabsDisconnected ")
    }
}
