package com.pelvaro.work.profile.persistence.flags

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import java.util.Date

@Entity
data class ServerFeatureFlag (
        @PrimaryKey
        val name: String,
        val status: Status,
        val updated: Date) {
    /**
     * Derived from status, so not columns of their own. Identity comparison works for enum
     * constants; UNKNOWN makes both false.
     */
    @Ignore
    val enabled = status === Status.ENABLED
    @Ignore
    val disabled = status === Status.DISABLED
}
