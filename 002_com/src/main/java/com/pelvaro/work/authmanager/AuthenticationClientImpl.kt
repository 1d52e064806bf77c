/*
 * Authenticates an enrollment by packing task and user data into AuthenticateParams and passing
 * them through a handler chain. It also classifies a server response map as invalid or usable. The
 * chain, not this class, decides which handler authenticates and what Result comes back.
 */
package com.pelvaro.work.authmanager

import android.content.Context
import com.pelvaro.work.EMM.EMMUtil
import com.pelvaro.work.UICallbackActivity
import com.pelvaro.work.common.discover.multimode.authentication.enrollment.AuthenticateParams
import com.pelvaro.work.common.discover.multimode.authentication.enrollment.AuthenticateResult
import com.pelvaro.work.common.discover.multimode.utils.Result
import com.pelvaro.work.common.discover.multimode.utils.chain.HandlerChain
import com.pelvaro.work.log.Logger
import com.pelvaro.work.profile.UserInputData
import com.tellelin.communication.ServletDef
import com.tellelin.enroll.EnrollUtil

class AuthenticationClientImpl(
    private val handlerChain: HandlerChain<AuthenticateParams, AuthenticateResult>,
    private val logger: Logger
) : AuthenticationClient {

    override fun authenticate(
        param: MDMEnrollTask.TaskParams,
        taskContext: UICallbackActivity,
        sd: ServletDef?,
        userInputData: UserInputData?,
        silentEnrollmentMap: MutableMap<String, String>?
    ): Result<AuthenticateResult> {
        // The activity is passed twice and fills two separate AuthenticateParams slots. Token,
        // token type and invitation data come from the task params.
        return handlerChain.handle(
            AuthenticateParams(
                param.token,
                param.tokenType,
                sd,
                taskContext,
                taskContext,
                param.invitationData,
                userInputData,
                silentEnrollmentMap
            ), logger
        )
    }

    override fun isInvalidResult(result: Map<String, String>, context: Context): Boolean {
        val retval: Boolean
        // A map is usable only when state equals MDMsuccess and the device is not a profile owner
        // whose acceptance status reads true. For example, state MDMsuccess on a profile owner
        // with acceptance recorded returns true. A missing state key is treated as invalid.
        if (result.containsKey("state") &&
                result["state"] == "MDMsuccess"
        ) {
            if (EMMUtil.isProfileOwner(context) &&
                    EnrollUtil.getTANDCAcceptanceStatus(context)
            ) {
                retval = true
                logger.i("isInvalidResult(): T&C already accepted in primary user space. Will not be showing this again in AE mode.")
            } else {
                retval = false
            }

        } else {
            logger.w("isInvalidResult(): true")
            retval = true
        }

        return retval
    }
}
