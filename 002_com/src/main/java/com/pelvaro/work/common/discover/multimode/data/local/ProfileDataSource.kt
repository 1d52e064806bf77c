/*
 * Answers the profile-owner check through EMMUtil and the work-profile-provisioned check through
 * AdminUtil. @JvmStatic lets Java code call both without going through INSTANCE.
 */
package com.pelvaro.work.common.discover.multimode.data.local

import android.content.Context
import com.pelvaro.work.EMM.EMMUtil
import com.tellelin.configuration.AdminUtil

object ProfileDataSource {
    @JvmStatic
    fun isProfileOwner(context: Context): Boolean {
        return EMMUtil.isProfileOwner(context)
    }

    @JvmStatic
    fun isWorkProfileProvisioned(context: Context): Boolean {
        return AdminUtil.isWorkProfileProvisioned(context)
    }
}
