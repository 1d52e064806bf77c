/*
 * Looks up terms and conditions by reading server connection fields from a string map and asking
 * the policy finder, then wraps the outcome in Success or Failure. Both start calls forward
 * straight to the same finder.
 */
package com.pelvaro.work.authmanager.terms

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.pelvaro.work.UICallbackActivity
import com.pelvaro.work.authmanager.TaskContext
import com.pelvaro.work.certificatehandling.exceptions.CertificateMismatchException
import com.pelvaro.work.common.discover.multimode.utils.Failure
import com.pelvaro.work.common.discover.multimode.utils.ProvisionInfo
import com.pelvaro.work.common.discover.multimode.utils.Result
import com.pelvaro.work.common.discover.multimode.utils.Success
import com.pelvaro.work.log.Logger
import java.io.IOException

class TermsAndConditionsClientImpl(
    private val policyFinder: TermsAndConditionsPolicyFinder,
    private val logger: Logger
) : TermsAndConditionsClient {

    override fun termsAndConditions(
        map: Map<String, String>,
        context: Activity,
        taskContext: TaskContext,
        configBundle: Bundle
    ): Result<TermsAndConditions> {

        val ip = map["ip"]
        // A missing port throws IllegalArgumentException before the try in findTerms, and a
        // non-numeric port throws NumberFormatException. Neither becomes a Failure.
        val port = requireNotNull(map["port"]) { "Port can't be null!" }.toInt()
        // A null value, or any text other than true ignoring case, gives false.
        val usePortSSL = map["usePortSSL"].toBoolean()
        val path = map["path"]
        val user = map["user"]
        return findTerms(context, ip, port, usePortSSL, path, user)
    }

    override fun startTermsAndConditionsMultiMode(
        uiCallbackActivity: UICallbackActivity,
        termsAndConditions: RequiredTermsAndConditions,
        provisionInfo: ProvisionInfo,
        configBundle: Bundle
    ) {
        return policyFinder.startTermsAndConditionsMultiMode(uiCallbackActivity, termsAndConditions, provisionInfo, configBundle)
    }

    override fun startTermsAndConditionsTraditional(
        context: Context,
        termsAndConditions: RequiredTermsAndConditions,
        map: Map<String, String>,
        configBundle: Bundle
    ) {
        return policyFinder.startTermsAndConditionsTraditional(context, termsAndConditions, map, configBundle)
    }

    private fun findTerms(
        context: Context,
        ip: String?,
        port: Int,
        useSSL: Boolean,
        path: String?,
        user: String?
    ): Result<TermsAndConditions> {
        return try {
            Success(policyFinder.get(context, ip, port, useSSL, path, user))
        } catch (e: IOException) {
            when {
                // An IOException caused by a certificate mismatch becomes a Failure with a fresh
                // CertificateMismatchException, which drops the original message. Any other
                // IOException or Exception is wrapped as it is.
                e.cause != null && e.cause is CertificateMismatchException -> {
                    logger.d("CertificateMismatchException: $e")
                    Failure(CertificateMismatchException())
                }
                else -> Failure<TermsAndConditions>(e)
            }
        } catch (e: Exception) {
            Failure(e)
        }
    }
}
