/*
 * Flags the repository can query; each key matches a stored flag name.
 */
package com.pelvaro.work.profile.persistence.flags

enum class FlagName(val key: String) {
    // VPN related flags
    AE_POLICY_HIDE_VPN_ALWAYS_ON("afw.policy.hide_vpn_always_on"),
    AE_POLICY_VPN_ALWAYS_ON_LOCK_DOWN("afw.policy.vpn_always_on_lockdown")
}
