/*
 * Declares the authentication step of an MDM enrollment and the check on the server's response
 * map. An implementation takes the task parameters, the activity, the servlet definition, user
 * input and an optional silent-enrollment map, and returns a Result that wraps the outcome.
 */
package com.pelvaro.work.authmanager

import android.content.Context
import com.pelvaro.work.UICallbackActivity
import com.pelvaro.work.common.discover.multimode.authentication.enrollment.AuthenticateResult
import com.pelvaro.work.common.discover.multimode.utils.Result
import com.pelvaro.work.profile.UserInputData
import com.tellelin.communication.ServletDef

interface AuthenticationClient {

    fun authenticate(
        param: MDMEnrollTask.TaskParams,
        taskContext: UICallbackActivity,
        sd: ServletDef?,
        userInputData: UserInputData?,
        silentEnrollmentMap: MutableMap<String, String>?
    ): Result<AuthenticateResult>

    fun isInvalidResult(result: Map<String, String>, context: Context): Boolean
}
