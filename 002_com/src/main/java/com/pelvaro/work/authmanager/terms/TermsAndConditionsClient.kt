/*
 * Declares terms-and-conditions handling during enrollment. It covers looking up the terms from
 * server details held in a string map, and starting the terms flow either in multi-mode with a
 * ProvisionInfo or the traditional way with the settings map. Both start calls also take a config
 * bundle.
 */
package com.pelvaro.work.authmanager.terms

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.pelvaro.work.UICallbackActivity
import com.pelvaro.work.authmanager.TaskContext
import com.pelvaro.work.common.discover.multimode.utils.ProvisionInfo
import com.pelvaro.work.common.discover.multimode.utils.Result

interface TermsAndConditionsClient {

    fun startTermsAndConditionsMultiMode(
        uiCallbackActivity: UICallbackActivity,
        termsAndConditions: RequiredTermsAndConditions,
        provisionInfo: ProvisionInfo,
        configBundle: Bundle
    )

    fun startTermsAndConditionsTraditional(
        context: Context,
        termsAndConditions: RequiredTermsAndConditions,
        map: Map<String, String>,
        configBundle: Bundle
    )

    fun termsAndConditions(
        map: Map<String, String>,
        context: Activity,
        taskContext: TaskContext,
        configBundle: Bundle
    ): Result<TermsAndConditions>
}
