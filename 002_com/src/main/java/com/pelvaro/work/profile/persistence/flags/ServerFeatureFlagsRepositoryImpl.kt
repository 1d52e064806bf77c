/*
 * Converts string flag values into ServerFeatureFlag rows saved through the DAO, and reads one
 * flag's status back by its key.
 */
package com.pelvaro.work.profile.persistence.flags

import com.pelvaro.work.profile.persistence.converters.ServerFlagsConverters

import java.util.Date

class ServerFeatureFlagsRepositoryImpl(
        private val serverFeatureFlagDao: ServerFeatureFlagDao) : ServerFeatureFlagsRepository {

    override fun updateFlags(flags: Map<String, String>){
        // One timestamp, taken before mapping, is shared by every row in the batch.
        val now = Date(System.currentTimeMillis())
        val converters = ServerFlagsConverters()
        val list = flags.entries.map {
            ServerFeatureFlag(it.key, converters.fromString(it.value), now)
        }
        serverFeatureFlagDao.insertAll(list)
    }

    override fun getFeatureFlagStatus(flagName: FlagName): Status {
        // A flag with no stored row reports UNKNOWN instead of null.
        return serverFeatureFlagDao.findByName(flagName.key)?.status ?: Status.UNKNOWN
    }
}
