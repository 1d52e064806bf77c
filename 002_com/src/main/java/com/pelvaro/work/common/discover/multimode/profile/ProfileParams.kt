/*
 * Inputs the profile chain tests; url and invitationParams default to null, tokenType to 0.
 */
package com.pelvaro.work.common.discover.multimode.profile

import android.content.Context
import com.pelvaro.work.common.discover.multimode.InvitationParams

data class ProfileParams(
    val context: Context,
    val url: String? = null,
    val invitationParams: InvitationParams? = null,
    val tokenType: Int = 0
)
