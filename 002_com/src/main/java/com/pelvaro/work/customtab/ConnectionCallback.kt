/*
 * Lets the helper tell its owner when the Custom Tabs service binds or drops.
 */
package com.pelvaro.work.customtab

 interface ConnectionCallback {
     fun onCustomTabsConnected()
     fun onCustomTabsDisconnected()
}
