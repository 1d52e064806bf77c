/*
 * Log message for a VPN policy document that cannot be parsed.
 */
@file:JvmName("AndroidEnterpriseVpnHelperImplKt")

package com.tellelin.manager.vpn

internal const val MESSAGE = "applyAndroidEnterpriseVpnPolicy: Couldn't parse policy document!"
