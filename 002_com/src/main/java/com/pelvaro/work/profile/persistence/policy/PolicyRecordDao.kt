/*
 * Room access to policy records. Insert replaces any record with the same name, so each policy
 * keeps only its latest row.
 */
package com.pelvaro.work.profile.persistence.policy

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.pelvaro.work.EMM.AndroidWork.policy.PolicyName

@Dao
internal interface PolicyRecordDao {
    @Query("SELECT * FROM PolicyRecord")
    fun getAll(): List<PolicyRecord>

    @Query("SELECT * FROM PolicyRecord WHERE name IN (:name)")
    fun findByName(name: PolicyName): PolicyRecord?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(record: PolicyRecord)
}
