package com.pelvaro.work.customtab

import androidx.browser.customtabs.CustomTabsClient

/**
 * Receives Custom Tabs service events from ServiceConnection.
 */
interface ServiceConnectionCallback {
    /**
     * Called when the service is connected.
     * @param client a CustomTabsClient
     */
    fun onServiceConnected(client: CustomTabsClient)

    /**
     * Called when the service is disconnected.
     */
    fun onServiceDisconnected()
}
