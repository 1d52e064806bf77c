/*
 * Decides whether the Android Enterprise VPN policy overrides the EMO server's policy, applies
 * that policy from XML, and removes it when a live record exists. PolicyEnforcer's
 * applicabilityContext supplies the server feature flags and stored policy records. Its apply and
 * remove methods act on the policy itself. Applying sends the resulting status through the given
 * Response, including after a caught parse failure.
 */
package com.tellelin.manager.vpn

import android.content.Context
import com.pelvaro.work.EMM.AndroidWork.policy.PolicyEnforcer
import com.pelvaro.work.EMM.AndroidWork.policy.PolicyName
import com.pelvaro.work.EMM.AndroidWork.policy.PolicySource
import com.pelvaro.work.log.Logger
import com.pelvaro.work.profile.persistence.flags.FlagName
import com.pelvaro.work.profile.persistence.flags.Status
import com.pelvaro.work.profile.persistence.policy.PolicyRecord
import com.tellelin.communication.Response
import org.xmlpull.v1.XmlPullParserException
import java.io.IOException

internal class AndroidEnterpriseVpnHelperImpl(
  private val policyEnforcer: PolicyEnforcer,
  private val parser: AndroidEnterpriseVpnPolicyParser,
  private val logger: Logger
) : AndroidEnterpriseVpnHelper {

  /**
   * Checks run in order: an enabled hide flag returns true regardless of records. A lock-down flag
   * that is not enabled returns false. Otherwise a stored record must come from the AE VPN source
   * and not be deleted. For example, with the hide flag off, lock-down on and a deleted AE record,
   * the result is false.
   */
  override fun shouldSkipApplyingPolicyFromEmo(): Boolean {
    val applicabilityContext = policyEnforcer.applicabilityContext
    if (applicabilityContext.getServerFeatureFlagStatus(FlagName.AE_POLICY_HIDE_VPN_ALWAYS_ON)
        == Status.ENABLED) {
      logger.i("shouldSkipApplyingPolicyFromEmo(): Yes, EMO disabled.")
      return true
    }
    if (applicabilityContext.getServerFeatureFlagStatus(FlagName.AE_POLICY_VPN_ALWAYS_ON_LOCK_DOWN)
        != Status.ENABLED) {
      logger.i("shouldSkipApplyingPolicyFromEmo(): No, AE VPN policy not enabled.")
      return false
    }
    val aeVpnPolicy: PolicyRecord? = applicabilityContext.getPolicyRecord(
        PolicyName.ANDROID_ENTERPRISE_VPN_POLICY
    )
    // A missing record yields a null source, which fails this test and returns false; passing it
    // smart-casts aeVpnPolicy to non-null.
    if (aeVpnPolicy?.source != PolicySource.AE_VPN_POLICY) {
      logger.i("shouldSkipApplyingPolicyFromEmo(): No, policy not from AE VPN source.")
      return false
    }
    if (aeVpnPolicy.deleted) {
      logger.i("shouldSkipApplyingPolicyFromEmo(): No, policy was is deleted.")
      return false
    }

    return true
  }

  override fun applyAndroidEnterpriseVpnPolicy(stringXmlConfig: String, responseBuilder: Response,
    context: Context) {
    logger.i("applyAndroidWorkVpnPolicy: ")
    logger.d("applyAndroidWorkVpnPolicy() called with: stringXmlConfig = [$stringXmlConfig]")

    // A caught parse failure leaves this initial 1 as the reported status; otherwise apply's
    // result is sent.
    var resultCode = 1

    try {
      val xmlDataAsPolicy = parser.fromXml(stringXmlConfig)
      resultCode = policyEnforcer.apply(xmlDataAsPolicy)
    } catch (e: XmlPullParserException) {
      logger.w(MESSAGE)
      logger.d(MESSAGE, e)
    } catch (e: IOException) {
      logger.w(MESSAGE)
      logger.d(MESSAGE, e)
    }
    logger.i("applyAndroidEnterpriseVpnPolicy: resultCode=$resultCode")
    sendResponse(responseBuilder, resultCode, context)
  }

  override fun removeAndroidEnterpriseVpnPolicyIfRequired() {
    val policyRecord = policyEnforcer.applicabilityContext.getPolicyRecord(
        PolicyName.ANDROID_ENTERPRISE_VPN_POLICY
    )
    // Removal runs only for an existing, non-deleted record from the AE VPN source; a null record
    // takes the else branch.
    if (policyRecord?.source == PolicySource.AE_VPN_POLICY && !policyRecord.deleted) {
      logger.i("removeAndroidEnterpriseVpnPolicyIfRequired: Removing the policy.")
      policyEnforcer.remove(
          AndroidEnterpriseVpnPolicy(
              false,
              "",
              false,
              emptySet()
          )
      )
    } else {
      logger.i("removeAndroidEnterpriseVpnPolicyIfRequired: Nothing to remove.")
    }
  }

  private fun sendResponse(
    responseBuilder: Response,
    resultCode: Int,
    context: Context
  ) {
    responseBuilder
        .withStatus(resultCode)
        .checkCOPEandSend(context)
  }
}
