/*
 * Contract for reading one flag's status and storing a batch of string-valued flags.
 */
package com.pelvaro.work.profile.persistence.flags

interface ServerFeatureFlagsRepository {
    fun getFeatureFlagStatus(flagName: FlagName): Status
    fun updateFlags(flags: Map<String, String>)
}
