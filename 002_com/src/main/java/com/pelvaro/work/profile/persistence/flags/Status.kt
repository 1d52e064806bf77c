/*
 * Stored flag state; UNKNOWN covers unrecognized or missing values.
 */
package com.pelvaro.work.profile.persistence.flags

enum class Status {
    ENABLED,
    DISABLED,
    UNKNOWN
}
