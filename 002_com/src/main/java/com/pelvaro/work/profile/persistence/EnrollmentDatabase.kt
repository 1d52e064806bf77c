/*
 * Defines the Room database holding server feature flags and policy records, built once on first
 * access to database from the app context that Monitor supplies. Callers reach tables only through
 * the DAOs, and the policy DAO is internal to the module. Opening a version 1 file runs
 * MIGRATION_1_2 before any DAO query.
 */
package com.pelvaro.work.profile.persistence

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.pelvaro.work.profile.persistence.converters.Converters
import com.pelvaro.work.profile.persistence.converters.PolicyRecordConverters
import com.pelvaro.work.profile.persistence.converters.ServerFlagsConverters
import com.pelvaro.work.profile.persistence.flags.ServerFeatureFlag
import com.pelvaro.work.profile.persistence.flags.ServerFeatureFlagDao
import com.pelvaro.work.profile.persistence.policy.PolicyRecord
import com.pelvaro.work.profile.persistence.policy.PolicyRecordDao
import com.tellelin.monitor.Monitor

@Database(entities = [ServerFeatureFlag::class, PolicyRecord::class], version = 2, exportSchema = false)
@TypeConverters(Converters::class, ServerFlagsConverters::class, PolicyRecordConverters::class)
abstract class EnrollmentDatabase : RoomDatabase() {
    abstract fun serverFeatureFlagDao(): ServerFeatureFlagDao
    internal abstract fun policyRecordDao(): PolicyRecordDao

    companion object INSTANCE {
        /**
         * MIGRATION_1_2 is declared below, but the lazy builder only runs after the companion is
         * fully initialised, so the migration is not null here.
         */
        val database: EnrollmentDatabase by lazy {
            Room.databaseBuilder(
                Monitor.getAppContext(),
                EnrollmentDatabase::class.java,
                DATABASE_NAME
            )
                .addMigrations(MIGRATION_1_2)
                .build()
        }

        /**
         * Empties every table but keeps the schema and the open database; touching database here
         * builds it if needed.
         */
        fun cleanup() = database.clearAllTables()

        /**
         * Upgrades from version 1 by adding PolicyRecord, keyed by name.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL(
                    "CREATE TABLE IF NOT EXISTS `PolicyRecord` (`name` TEXT NOT NULL, `source` TEXT NOT NULL, `status` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `updated` INTEGER NOT NULL, PRIMARY KEY(`name`))"
                )

            }
        }
    }
}
