/*
 * Exposes two boolean enrollment-mode checks, one for password and one for PIN, each read through
 * a context.
 */
package com.pelvaro.work.common.discover.multimode.data.local

import android.content.Context

interface MdmSharedPrefUtilsProvider {
    fun getSharedPrefWorkEnrollModePassword(context: Context): Boolean
    fun getSharedPrefWorkEnrollModePin(context: Context): Boolean
}
