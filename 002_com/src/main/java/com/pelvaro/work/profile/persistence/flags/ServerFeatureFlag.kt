package com.pelvaro.work.profile.persistence.flags

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

@Entity
data class ServerFeatureFlag (
        @PrimaryKey
        val name: String,
        val status: Status,
        val updated: Date) {
    /**
     * Identity comparison works for enum constants; UNKNOWN makes both false.
     */
    val enabled = status === Status.ENABLED
    val disabled = status === Status.DISABLED
}
