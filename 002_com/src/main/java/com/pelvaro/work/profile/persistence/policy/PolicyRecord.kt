/*
 * Room row holding the last recorded status of each policy, one row per name, with its source,
 * deleted mark and update time.
 */
package com.pelvaro.work.profile.persistence.policy

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.pelvaro.work.EMM.AndroidWork.policy.PolicyName
import com.pelvaro.work.EMM.AndroidWork.policy.PolicySource

import java.util.Date

@Entity
internal data class PolicyRecord (
        @PrimaryKey
        val name: PolicyName,
        val source: PolicySource,
        val status: Int,
        val deleted: Boolean,
        val updated: Date)
