/*
 * Forwards Custom Tabs service bind and unbind events to a ServiceConnectionCallback that it holds
 * weakly.
 */
package com.pelvaro.work.customtab

import android.content.ComponentName
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsServiceConnection
import java.lang.ref.WeakReference

class ServiceConnection(connectionCallback: ServiceConnectionCallback) :
    CustomTabsServiceConnection() {
    /**
     * The weak reference keeps this connection from holding the helper alive. Once the helper is
     * collected, get returns null and events are dropped.
     */
    private var mConnectionCallback: WeakReference<ServiceConnectionCallback>? = WeakReference(connectionCallback)

    override fun onCustomTabsServiceConnected(
        name: ComponentName,
        client: CustomTabsClient
    ) {
        if(mConnectionCallback != null) {
            val connectionCallback = mConnectionCallback!!.get()
            connectionCallback?.onServiceConnected(client)
        }

    }

    /**
     * Reached when the connection to the bound service is lost, and forwarded as
     * onServiceDisconnected.
     */
    override fun onServiceDisconnected(name: ComponentName?) {
        if(mConnectionCallback != null) {
            val connectionCallback = mConnectionCallback!!.get()
            connectionCallback?.onServiceDisconnected()
        }
    }
}
