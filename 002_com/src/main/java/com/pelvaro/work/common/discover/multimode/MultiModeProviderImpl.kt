/*
 * Supplies the enrollment, provisioning, authentication and terms clients used by multi-mode
 * discovery. Properties backed by lazy are created once, on first read, and reused afterwards, and
 * several of them just delegate to MultiModeFactory. The authentication and terms clients are
 * instead rebuilt on every read, so a caller that keeps a reference will not see later instances.
 */
package com.pelvaro.work.common.discover.multimode

import com.pelvaro.work.authmanager.AuthenticationClient
import com.pelvaro.work.authmanager.AuthenticationClientImpl
import com.pelvaro.work.authmanager.DeviceAdminDeprecationClient
import com.pelvaro.work.authmanager.ProvisionClient
import com.pelvaro.work.authmanager.ProvisionClientImpl
import com.pelvaro.work.authmanager.terms.TermsAndConditionsClient
import com.pelvaro.work.authmanager.terms.TermsAndConditionsClientImpl
import com.pelvaro.work.authmanager.terms.TermsAndConditionsPolicyFinder
import com.pelvaro.work.common.discover.multimode.authentication.enrollment.AuthenticationChainFactory
import com.pelvaro.work.common.discover.multimode.authentication.enrollment.AuthenticationChainFactoryArgumentFacade
import com.pelvaro.work.common.discover.multimode.authentication.enrollment.TokenAuthManagerFactory
import com.pelvaro.work.common.discover.multimode.data.local.WorkUtilsProviderImpl
import com.pelvaro.work.common.discover.multimode.utils.MultiModeUtils
import com.pelvaro.work.log.Logger
import com.tellelin.monitor.Monitor

class MultiModeProviderImpl : MultiModeProvider {


    /**
     * Created on first read with the application context from Monitor, so that context has to be
     * available by then.
     */
    override val enrollmentProfileVerifier: EnrollmentProfileVerification by lazy {
        EnrollmentProfileVerification(
            Monitor.getAppContext(),
            Logger.getLogger(EnrollmentProfileVerification::class.java.simpleName)
        )
    }

    override val provisionClient: ProvisionClient by lazy {
        ProvisionClientImpl()
    }

    override val utils: MultiModeUtils by lazy {
        MultiModeFactory.multiModeUtils
    }

    override val client: MultiModeClient by lazy {
        MultiModeFactory.buildClient()
    }

    override val deviceAdminDeprecationClient: DeviceAdminDeprecationClient by lazy {
        MultiModeFactory.buildDeviceDeprecationClient()
    }

    /**
     * A custom getter rather than lazy, so each read builds a new facade, a new authentication
     * chain from TokenAuthManagerFactory, and a new client wrapping it.
     */
    override val authenticationClient: AuthenticationClient get() {
        val facade = object : AuthenticationChainFactoryArgumentFacade {
            override val workUtilsProvider: WorkUtilsProviderImpl = WorkUtilsProviderImpl

            // A getter that is evaluated on every read, so the value is computed each time rather
            // than fixed when the facade is created.
            override val isCemAuthServer: Boolean get() = utils.isCemAuthServer(Monitor.getAppContext())

            override fun isCemAuthTokenSupportedIdpTokenType(tokenType: Int): Boolean = utils.isCemAuthTokenSupportedIdpTokenType(tokenType)

        }
        val chain = AuthenticationChainFactory(
            facade,
            TokenAuthManagerFactory.build(),
            Logger.getLogger(AuthenticationChainFactory::class.java.simpleName)
        ).build()

        return AuthenticationClientImpl(chain, Logger.getLogger(AuthenticationClientImpl::class.java.simpleName))
    }

    /**
     * Also a getter, so each read returns a new client with its own policy finder.
     */
    override val termsAndConditionsClient: TermsAndConditionsClient get() {
        return TermsAndConditionsClientImpl(
            TermsAndConditionsPolicyFinder(),
            Logger.getLogger(TermsAndConditionsClientImpl::class.java.simpleName)
        )
    }
}
