/*
 * Stores a flag Status by its constant name. Reading maps ENABLED and DISABLED back and turns
 * anything else, null included, into UNKNOWN.
 */
package com.pelvaro.work.profile.persistence.converters

import androidx.room.TypeConverter
import com.pelvaro.work.profile.persistence.flags.Status

class ServerFlagsConverters {
    @TypeConverter
    fun fromString(value: String?) = when(value) {
        "ENABLED" -> Status.ENABLED
        "DISABLED" -> Status.DISABLED
        else -> Status.UNKNOWN
    }

    @TypeConverter
    fun fromStatusToString(status: Status?) = status?.name
}
