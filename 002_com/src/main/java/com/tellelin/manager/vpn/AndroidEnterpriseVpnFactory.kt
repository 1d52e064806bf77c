/*
 * Builds the Android Enterprise VPN helper by wiring its dependencies. A PolicyEnforcer is made
 * from the server flags and policy records repositories, the app's DevicePolicyManager and the app
 * context. The singleton parser object is passed in, along with loggers tagged with the
 * implementation's simple class name. Each buildHelper call constructs a new PolicyEnforcer, while
 * the parser object is shared.
 */
package com.tellelin.manager.vpn

import android.app.admin.DevicePolicyManager
import android.content.Context
import com.pelvaro.work.EMM.AndroidWork.policy.PolicyEnforcer
import com.pelvaro.work.log.Logger
import com.pelvaro.work.profile.persistence.RepositoryFactory
import com.tellelin.monitor.Monitor

object AndroidEnterpriseVpnFactory {

  /**
   * Returns [AndroidEnterpriseVpnHelperImpl] with the correct dependencies.
   */
  @JvmStatic
  fun buildHelper(): AndroidEnterpriseVpnHelper = AndroidEnterpriseVpnHelperImpl(
      policyEnforcer = PolicyEnforcer(
          RepositoryFactory.buildServerFlagsRepository(),
          Monitor.getAppContext()
              .getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager,
          RepositoryFactory.buildPolicyRecordsRepository(),
          Monitor.getAppContext(),
          Logger.getLogger(AndroidEnterpriseVpnHelperImpl::class.java.simpleName)
      ),
      parser = AndroidEnterpriseVpnPolicyParserImpl,
      logger = Logger.getLogger(AndroidEnterpriseVpnHelperImpl::class.java.simpleName)
  )
}
