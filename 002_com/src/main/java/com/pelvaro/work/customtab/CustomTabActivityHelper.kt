/*
 * Manages the binding to a Custom Tabs service and hands out sessions from the resulting client.
 * bindCustomTabsService starts the bind, and ServiceConnection relays the result to
 * onServiceConnected. That method stores the client, warms it up and notifies the registered
 * ConnectionCallback. unbindCustomTabsService or a disconnect clears the client again.
 */
package com.pelvaro.work.customtab

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession

class CustomTabActivityHelper : ServiceConnectionCallback {
    private val TAG = "CustomTabActivityHelper"

    private var mConnectionCallback: ConnectionCallback? = null
    private var mCustomTabsSession: CustomTabsSession? = null
    private var mClient: CustomTabsClient? = null
    private var mConnection: CustomTabsServiceConnection? = null

    fun openCustomTab(
        packageName: String?,
        context: Context,
        customTabsIntent: CustomTabsIntent,
        uri: Uri,
    ) {

        // A null package leaves the intent unrestricted, so any handler may open the URL.
        customTabsIntent.intent.setPackage(packageName);
        customTabsIntent.launchUrl(context, uri)

    }

    fun getSession(customTabCallback: CustomTabsCallback): CustomTabsSession? {
        return mClient?.newSession(customTabCallback)
    }

    internal fun setConnectionCallback(connectionCallback: ConnectionCallback?) {
        mConnectionCallback = connectionCallback
    }

    fun bindCustomTabsService(packageName: String?, context: Context) {
        // Returns early once a client is held, and does nothing when packageName is null.
        if (mClient != null) return
        packageName?.let {
            mConnection = com.pelvaro.work.customtab.ServiceConnection(this)
            CustomTabsClient.bindCustomTabsService(
                context, it, mConnection!!
            )
        }

    }

    fun unbindCustomTabsService(activity: Activity) {
        if (mConnection == null) return
        // Clearing the fields afterwards lets a later bindCustomTabsService call bind again.
        activity.unbindService(mConnection!!)
        mClient = null
        mCustomTabsSession = null
        mConnection = null
    }


    override fun onServiceConnected(client: CustomTabsClient) {
        Log.i(TAG, "!@ onServiceConnected...");
        mClient = client
        // A flags value of 0 asks for a plain warmup of the browser process before any tab is
        // launched.
        mClient?.warmup(0L)
        mConnectionCallback?.onCustomTabsConnected()
    }

    override fun onServiceDisconnected() {
        mClient = null
        mCustomTabsSession = null
        mConnectionCallback?.onCustomTabsDisconnected()

    }
}
