/*
 * Treats the app as Android Enterprise when EMMUtil reports it as either profile owner or device
 * owner.
 */
@file:JvmName("ContextUtils")

package com.pelvaro.work.common.discover.multimode.extensions

import android.content.Context
import com.pelvaro.work.EMM.EMMUtil

fun Context.isAndroidEnterprise(): Boolean {
    return EMMUtil.isProfileOwner(this) || EMMUtil.isDeviceOwner(this)
}
