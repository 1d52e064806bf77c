package com.pelvaro.work.log.activities

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object ClearLogsHelper {
    /**
     * Get IO CoroutineContext to launch the provided method in IO Dispatcher.
     */
    @JvmStatic
    fun deleteVpnConfigXml(fileRemovalFunction: () -> Unit) {
        // A new, unowned scope is used on every call, so the work is never cancelled and may
        // finish after this returns.
        CoroutineScope(Dispatchers.IO).launch {
            fileRemovalFunction()
        }
    }
}
