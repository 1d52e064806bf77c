/*
 * Interface through which callers reach the multi mode components: the client, the profile
 * verifier, the utilities, and the authentication, provisioning, terms and
 * device-admin-deprecation clients. The implementation decides whether each property returns a
 * shared or a new instance.
 */
package com.pelvaro.work.common.discover.multimode

import com.pelvaro.work.authmanager.AuthenticationClient
import com.pelvaro.work.authmanager.DeviceAdminDeprecationClient
import com.pelvaro.work.authmanager.ProvisionClient
import com.pelvaro.work.authmanager.terms.TermsAndConditionsClient
import com.pelvaro.work.common.discover.multimode.utils.MultiModeUtils

/**
 *
 * Provider helps DelegationClient to provide internal multi mode components.
 *
 * path: com.pelvaro.work.common.discover.multimode
 *
 */
interface MultiModeProvider {

    /**
     * MultiModeFactory.buildClient makes a new client and repository on each call, so what this
     * property returns depends on whether the implementation keeps the result.
     */
    val client: MultiModeClient

    val enrollmentProfileVerifier: EnrollmentProfileVerification

    val utils: MultiModeUtils
    val authenticationClient: AuthenticationClient

    val provisionClient: ProvisionClient

    val termsAndConditionsClient: TermsAndConditionsClient

    val deviceAdminDeprecationClient: DeviceAdminDeprecationClient
}
