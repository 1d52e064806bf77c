/*
 * Watches a Custom Tab's navigation events and reports, at most once, when loading seems to have
 * settled. Started and finished navigations move a counter. Each finish, and each reshow of the
 * tab after its first showing, schedules a delayed check. That check fires the
 * NavigationFinishedCallback only if nothing is loading, some navigation has begun, the tab is
 * visible and the callback has not fired before.
 */
package com.pelvaro.work.customtab

import android.os.Bundle
import android.os.Handler
import android.util.Log
import androidx.browser.customtabs.CustomTabsCallback

class NavigationCallback(val navigationFinishedCallback: NavigationFinishedCallback) : CustomTabsCallback(){
    private val TAG = "NavigationCallback"
    @Volatile
    private var running = 0
    @Volatile
    private var isTabHidden = false
    @Volatile
    private var finishedCalled = false
    @Volatile
    private var navigationStarted = false
    @Volatile
    private var isTabShownFirstTime = true

    override fun onNavigationEvent(navigationEvent: Int, extras: Bundle?) {
        super.onNavigationEvent(navigationEvent, extras)
        Log.i(TAG, "!@ onNavigationEvent ${navigationEvent} ...")

        when (navigationEvent) {
            TAB_SHOWN -> {
                isTabHidden = false
                if(!isTabShownFirstTime){
                    val REDIRECT_DELAY_MS = 3500L
                    delayNavigationFinished(REDIRECT_DELAY_MS)
                }
                isTabShownFirstTime = false

            }

            NAVIGATION_STARTED -> {
                navigationStarted = true
                running++
            }
            NAVIGATION_FINISHED -> {
                // Example: one page load takes running from 1 to 0 and checks after 5000 ms. If a
                // redirect starts within that time, running goes back to 1, so that check does
                // nothing and the redirect's own finish schedules the next one.
                running--
                val TIMEOUT_REDIRECT_DELAY_MS = 5000L
                delayNavigationFinished(TIMEOUT_REDIRECT_DELAY_MS)
            }
            TAB_HIDDEN -> {
                isTabHidden = true
            }
        }
    }

    private fun delayNavigationFinished(delay: Long) {
        Log.i(TAG, "!@ delayNavigationFinished starts...")

        Handler().postDelayed(object : Runnable {
            override fun run() {
                // Only run if we have nothing running and we haven't finished yet and the tab is still showing
                if(running == 0 && navigationStarted && !finishedCalled && !isTabHidden) {
                    finishedCalled = true
                    Log.i(TAG, "!@ delayNavigationFinished onComplete ..")
                    navigationFinishedCallback.onNavigationFinished()
                }
            }
        }, delay)
    }

}
