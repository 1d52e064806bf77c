/*
 * Forwards both enrollment-mode checks to MDMSharedPrefUtils with the given context. The class
 * holds no state, so any instance behaves the same.
 */
package com.pelvaro.work.common.discover.multimode.data.local

import android.content.Context
import com.tellelin.gui.MDMSharedPrefUtils

class MdmSharedPrefUtilsProviderImpl : MdmSharedPrefUtilsProvider {
    override fun getSharedPrefWorkEnrollModePassword(context: Context): Boolean = MDMSharedPrefUtils.getSharedPrefWorkEnrollModePassword(context)

    override fun getSharedPrefWorkEnrollModePin(context: Context): Boolean = MDMSharedPrefUtils.getSharedPrefWorkEnrollModePin(context)
}
