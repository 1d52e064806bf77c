/*
 * Wraps the always-on VPN calls of DevicePolicyManager so each one first checks the platform level
 * and throws NewApiException rather than calling a method the device lacks. All three calls pass
 * the same admin component.
 */
package com.pelvaro.work.EMM.AndroidWork.policy

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.os.Build
import com.tellelin.configuration.AdminFunction
import com.tellelin.monitor.Monitor

/**
 * Built when this file's top-level values are first used, so Monitor.getAppContext() must already
 * return a context by then.
 */
private val COMPONENT_NAME = ComponentName(Monitor.getAppContext(), AdminFunction::class.java)

/**
 * Needs API 24 (N); on older levels it throws before the manager is called.
 */
internal fun DevicePolicyManager.setAlwaysOnVpnPackage24(vpnPackage: String,
                                                         lockDownEnabled: Boolean) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
        throw NewApiException(Build.VERSION_CODES.N)
    }

    setAlwaysOnVpnPackage(COMPONENT_NAME, vpnPackage, lockDownEnabled)
}

/**
 * Needs API 29 (Q), where the overload with a lockdown allow-list exists; listed packages may
 * bypass the lockdown.
 */
internal fun DevicePolicyManager.setAlwaysOnVpnPackage29(vpnPackage: String,
                                                         lockDownEnabled: Boolean,
                                                         lockDownAllowList: Set<String>) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        throw NewApiException(Build.VERSION_CODES.Q)
    }

    setAlwaysOnVpnPackage(COMPONENT_NAME, vpnPackage, lockDownEnabled, lockDownAllowList)
}

internal fun DevicePolicyManager.removeAlwaysOnVpnConfiguration() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
        throw NewApiException(Build.VERSION_CODES.N)
    }

    // A null package clears the always-on VPN, and lockdown is turned off with it.
    setAlwaysOnVpnPackage(COMPONENT_NAME, null,false)
}
