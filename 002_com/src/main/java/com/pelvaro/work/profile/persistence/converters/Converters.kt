/*
 * Room type converters that store Date as epoch milliseconds and Boolean as 0 or 1. Null
 * timestamps stay null, but a null Boolean is read and written as false.
 */
package com.pelvaro.work.profile.persistence.converters

import androidx.room.TypeConverter
import java.util.Date

class Converters {
    @TypeConverter
    fun fromTimestamp(value: Long?): Date? {
        return value?.let { Date(it) }
    }

    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? {
        return date?.time?.toLong()
    }

    @TypeConverter
    fun fromIntToBoolean(integer: Int?): Boolean {
        return (integer ?: 0) != 0
    }

    @TypeConverter
    fun fromBooleanToInt(b: Boolean?): Int {
        return if (b == true) 1 else 0
    }
}
