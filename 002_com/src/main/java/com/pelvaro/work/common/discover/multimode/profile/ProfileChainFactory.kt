/*
 * Builds a HandlerChain that chooses how an enrollment profile is fetched for ProfileParams. Four
 * entries are registered in order, and each pairs a handler from a by block with a predicate and a
 * log message. Every handler gets the same repository and utils instances.
 */
package com.pelvaro.work.common.discover.multimode.profile

import com.pelvaro.work.common.discover.multimode.repository.MultiModeRepository
import com.pelvaro.work.common.discover.multimode.utils.MultiModeUtils
import com.pelvaro.work.common.discover.multimode.utils.chain.HandlerChain
import com.pelvaro.work.log.Logger

object ProfileChainFactory {

    fun build(
        multiModeRepository: MultiModeRepository,
        multiModeUtils: MultiModeUtils
    ): HandlerChain<ProfileParams, EnrollmentProfileResult> {
        return HandlerChain {

            // 1. Invitation flow
            handle {
                by {
                    InvitationHandler(
                        multiModeRepository,
                        multiModeUtils,
                        Logger.getLogger(InvitationHandler::class.java.simpleName)
                    )
                }
                // Only the presence of invitationParams is tested, not its contents.
                whenever { input -> input.invitationParams != null }
                then.log("getClientEnrollmentType: Invitation flow.")
            }

            // 2. CEM_AUTH_TOKEN flow
            handle {
                by { IdpHandler(multiModeRepository, multiModeUtils) }
                // All three checks must hold; an IDP context on a CEM auth server with an
                // unsupported tokenType fails both this predicate and the next one.
                whenever { input ->
                    multiModeUtils.isIdp(input.context) &&
                            multiModeUtils.isCemAuthServer(input.context) &&
                            multiModeUtils.isCemAuthTokenSupportedIdpTokenType(input.tokenType)
                }
                then.log("getClientEnrollmentType: CEM-AUTH-TOKEN-IDP.")
            }

            // 3. Legacy IDP Family
            handle {
                by {
                    FailureHandler(
                        "Legacy IDP, no CEM_AUTH_TOKEN support while MultiMode.",
                        multiModeRepository,
                        multiModeUtils
                    )
                }
                // Covers an IDP context without a CEM auth server, which goes to FailureHandler
                // with a fixed message.
                whenever { input ->
                    multiModeUtils.isIdp(input.context) && !multiModeUtils.isCemAuthServer(input.context)
                }
                then.log("Incomplete MultiMode Legacy enrollment setup? Nothing to fetch.")
            }

            // 4.Use domain name defined by user
            handle {
                by {
                    EmailOrDomainHandler(
                        multiModeRepository,
                        multiModeUtils,
                        Logger.getLogger(EmailOrDomainHandler::class.java.simpleName)
                    )
                }
                // With no predicate, any input matches, such as a non-IDP context without
                // invitationParams.
                always()
                then.log("getClientEnrollmentType: Domain Name or email flow.")
            }
        }
    }
}
