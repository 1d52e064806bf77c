/*
 * Thin wrapper over the flag agent and the scheduler and controller statics. It checks whether
 * flags were ever refreshed, fetches flags, commits them off the calling thread and reads one
 * flag's stored status.
 */
package com.pelvaro.work.authmanager

import android.os.AsyncTask
import com.pelvaro.work.featureflag.FeatureFlagController
import com.pelvaro.work.featureflag.FlagSchedulerUtils
import com.pelvaro.work.featureflag.LaunchDarklyFeatureAgent

class LaunchDarklyProxy(private val launchDarklyAgent: LaunchDarklyFeatureAgent) {

    fun flagsNeverSynced(): Boolean {
        return FlagSchedulerUtils.getLastClientFlagRefreshTime() == null
    }

    fun saveAsync(flags: MutableMap<String, Int>) {
        // The commit runs on AsyncTask's shared pool, and callers get no completion signal.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(object : Runnable {
            override fun run() {
                launchDarklyAgent.commitFlags(flags)
            }
        })
    }

    fun fetchFlags(): MutableMap<String, Int> {
        return launchDarklyAgent.fetchFlags()
    }

    fun getFlagStatus(flag: String): Int {
        return FeatureFlagController.getFlagStatus(flag)
    }

}
