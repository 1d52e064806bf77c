/*
 * Bundles the inputs of one authentication call into a single immutable data class value.
 */
package com.pelvaro.work.common.discover.multimode.authentication.enrollment

import android.content.Context
import com.pelvaro.work.UICallbackActivity
import com.pelvaro.work.profile.UserInputData
import com.tellelin.communication.ServletDef

/**
 * Only context and uiCallback must be non-null; tokenType is a plain Int with no range check.
 */
data class AuthenticateParams(val token: String?,
                     val tokenType: Int,
                     val servletDef: ServletDef?,
                     val context: Context,
                     val uiCallback: UICallbackActivity,
                     val invitation: String?,
                     val userInputData: UserInputData?,
                     val silentEnrollmentMap: Map<String,String>?)
