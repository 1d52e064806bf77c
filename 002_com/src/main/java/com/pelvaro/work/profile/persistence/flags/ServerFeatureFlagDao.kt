/*
 * Room data access for stored server flags, which are keyed by name.
 */
package com.pelvaro.work.profile.persistence.flags

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import java.util.Date

@Dao
interface ServerFeatureFlagDao {
    @Query("SELECT * FROM ServerFeatureFlag")
    fun getAll(): List<ServerFeatureFlag>

    @Query("SELECT * FROM ServerFeatureFlag WHERE name IN (:flagName)")
    fun findByName(flagName: String): ServerFeatureFlag?

    @Query("SELECT * FROM ServerFeatureFlag WHERE status IN (:statuses)")
    fun loadAllByStatus(statuses: List<Status>): List<ServerFeatureFlag>

    /**
     * The comparison is strict, so a flag updated exactly at the given date is not returned.
     */
    @Query("SELECT * FROM ServerFeatureFlag WHERE updated < :date")
    fun loadAllUpdatedBefore(date: Date): List<ServerFeatureFlag>

    /**
     * With REPLACE, a flag already stored under the same name is overwritten by the new row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(flags: List<ServerFeatureFlag>)

    @Delete
    fun delete(flag: ServerFeatureFlag)
}
