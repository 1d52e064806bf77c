package com.tellelin.manager.vpn

import android.content.Context
import com.tellelin.communication.Response

/**
 * An interface for handling Android Enterprise VPN policies.
 */
interface AndroidEnterpriseVpnHelper {


  /**
   * Checks, if AE VPN policy was chosen to be applied, instead of policy from EMO server.
   *
   * @return `true` if AE VPN policy has been chosen, `false` otherwise.
   */
  fun shouldSkipApplyingPolicyFromEmo(): Boolean

  /**
   * Parses, validates and then applies Android Enterprise VPN policy.
   * Info about applied policy is also used in [shouldSkipApplyingPolicyFromEmo].
   *
   * @param stringXmlConfig XML configuration of VPN policy.
   * @param responseBuilder Response to EMO Server.
   * @param context App Context
   */
  fun applyAndroidEnterpriseVpnPolicy(stringXmlConfig: String, responseBuilder: Response,
    context: Context)

  /**
   * Removes Android Enterprise VPN policy if it was previously attempted to be installed.
   */
  fun removeAndroidEnterpriseVpnPolicyIfRequired()
}
