/*
 * Receives the single settled-navigation signal from NavigationCallback.
 */
package com.pelvaro.work.customtab

interface NavigationFinishedCallback {
    fun onNavigationFinished()
}
