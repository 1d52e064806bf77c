package com.pelvaro.work.profile.model

/**
 * How the server wants the device enrolled; managementType holds the modes (COSU, COPE, LEGACY,
 * WP, NONE, FULLY_MANAGED).
 */
data class EnrollmentType(
    val citrixMamRequired: Boolean,
    val deviceManagement: Boolean,
    val deviceManagementRequired: Boolean,
    val enforceWorkspaceApp: Boolean,
    val managementType: Array<String>?
)
