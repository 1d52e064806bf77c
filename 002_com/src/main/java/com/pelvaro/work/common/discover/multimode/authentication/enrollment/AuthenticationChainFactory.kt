/*
 * Builds the ordered chain of authentication handlers used at enrollment, pairing each handler
 * with a condition on AuthenticateParams and a log message. Entries run from the most specific
 * case, a token on a CEM auth server, through plain token, invitation URL, Android Enterprise
 * profile owner and Workspace SSO, down to a default entry with no condition. The facade says
 * whether the server is a CEM auth server and which token types it accepts. That same flag also
 * picks the fulfill factory behind the MDM auth manager proxies that the invitation and default
 * handlers use. The token and Workspace handlers share the injected TokenAuthManager.
 */
package com.pelvaro.work.common.discover.multimode.authentication.enrollment

import com.pelvaro.work.authcontroller.AuthFulfillFactory
import com.pelvaro.work.authcontroller.AuthFulfillFactoryImpl
import com.pelvaro.work.authmanager.AuthManagerMDM
import com.pelvaro.work.authmanager.AuthManagerProxyBuilder
import com.pelvaro.work.authmanager.TokenAuthManager
import com.pelvaro.work.common.discover.multimode.authentication.CemTokenFulfillFactory
import com.pelvaro.work.common.discover.multimode.authentication.CemTokenIdpTokenExchanger
import com.pelvaro.work.common.discover.multimode.authentication.token.TokenAuthenticationUseCaseFactory
import com.pelvaro.work.common.discover.multimode.data.local.ProfileDataSource
import com.pelvaro.work.common.discover.multimode.data.local.WorkUtilsProviderImpl
import com.pelvaro.work.common.discover.multimode.utils.AnalyticsProvider
import com.pelvaro.work.common.discover.multimode.utils.chain.HandlerChain
import com.pelvaro.work.log.Logger

class AuthenticationChainFactory(
    private val argumentFacade: AuthenticationChainFactoryArgumentFacade,
    private val tokenAuthManager: TokenAuthManager,
    private val logger: Logger,
) {
    fun build(): HandlerChain<AuthenticateParams, AuthenticateResult> {
        return HandlerChain<AuthenticateParams, AuthenticateResult> {
            handle {
                by {
                    // The exchanger gets its token use case from TokenAuthenticationUseCaseFactory
                    // and a logger tagged with the exchanger's own simple class name.
                    IdpCemAuthTokenAuthenticationHandler(
                        tokenAuthManager = tokenAuthManager,
                        cemTokenIdpTokenExchanger = CemTokenIdpTokenExchanger(
                            tokenAuthenticationUseCase = TokenAuthenticationUseCaseFactory.getUseCase(),
                            logger = Logger.getLogger(CemTokenIdpTokenExchanger::class.java.simpleName),
                        ),
                    )
                }
                // All of these must hold: a non-blank token, a CEM auth server, and a token type
                // the facade accepts. For example, a non-blank token on a non-CEM server fails
                // here but still matches the next entry, which checks only the token.
                whenever {
                    (it.token != null
                            && !it.token.isNullOrBlank()
                            && argumentFacade.isCemAuthServer
                            && argumentFacade.isCemAuthTokenSupportedIdpTokenType(it.tokenType))
                }
                then.log("Found an auth token for cemAuthToken. Authenticating with it.")
            }

            handle {
                by { IdpAuthenticationHandler(authManager = tokenAuthManager) }
                whenever { it.token != null && !it.token.isNullOrBlank() }
                then.log("Found an auth token. Authenticating with it")
            }

            handle {
                by {
                    // Each proxy wraps a new AuthManagerMDM, so its fulfill factory follows
                    // isCemAuthServer.
                    InvitationAuthenticationHandler(
                        authManagerProxy = AuthManagerProxyBuilder.build(authManagerMdm()),
                        analyticsProvider = AnalyticsProvider,
                    )
                }
                whenever { it.invitation != null }
                then.log("Authenticating with invitation URL")
            }

            handle {
                by { ProfileOwnerAuthenticationHandler }
                // Both checks must hold: the app is profile owner and the work profile is already
                // provisioned.
                whenever { ProfileDataSource.isProfileOwner(it.context) && ProfileDataSource.isWorkProfileProvisioned(it.context) }
                then.log("Android Enterprise enrollment")
            }

            handle {
                by { WorkspaceAuthenticationHandler(tokenAuthManager = tokenAuthManager) }
                whenever { WorkUtilsProviderImpl.isWorkspaceEnabled(it.context) }
                then.log("Authenticating with Workspace SSO")
            }

            handle {
                by { DefaultAuthenticationHandler(authManagerProxy = AuthManagerProxyBuilder.build(authManagerMdm())) }
                // This entry has no condition, so it accepts any parameters, but its handler
                // requires userInputData.
                always()
                then.log("Authenticating with user input data")
            }
        }
    }

    private fun authManagerMdm(): AuthManagerMDM {
        return AuthManagerMDM(getFulfillFactory(argumentFacade.isCemAuthServer))
    }

    /**
     * Returns CemTokenFulfillFactory for a CEM auth server and otherwise the instance from
     * AuthFulfillFactoryImpl.getInstance(), logging the flag first.
     */
    fun getFulfillFactory(isCemAuthServer: Boolean): AuthFulfillFactory {
        logger.d("getFulfillFactory() called with: isCemAuthServer = $isCemAuthServer")
        return if (isCemAuthServer) {
            CemTokenFulfillFactory
        } else {
            AuthFulfillFactoryImpl.getInstance()
        }
    }
}
