/*
 * Ends a handler chain with a fixed error: it ignores its parameters and always returns a Failure
 * carrying the description given at construction.
 */
package com.pelvaro.work.common.discover.multimode.profile

import com.pelvaro.work.common.discover.multimode.repository.MultiModeRepository
import com.pelvaro.work.common.discover.multimode.utils.Failure
import com.pelvaro.work.common.discover.multimode.utils.MultiModeUtils
import com.pelvaro.work.common.discover.multimode.utils.Result

/**
 * Handler when intercepting parameters lead to failure.
 *
 * @param errorDescription the description of the failure.
 */
internal class FailureHandler(
        private val errorDescription: String, multiModeRepository: MultiModeRepository,
        multiModeUtils: MultiModeUtils
) : EnrollmentProfileHandler(multiModeRepository, multiModeUtils) {

    /**
     * The fetch helpers of the base class are never called here, so no repository access happens.
     */
    override fun handle(parameters: ProfileParams): Result<EnrollmentProfileResult> = Failure(Exception(errorDescription))
}
