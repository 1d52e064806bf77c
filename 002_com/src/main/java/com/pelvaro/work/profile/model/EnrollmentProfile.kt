package com.pelvaro.work.profile.model

/**
 * The first element of the server's enrollment profile answer (JSON, read by Gson with the
 * property names as keys).
 */
data class EnrollmentProfile(
    val name: String?,
    val enrollmentType: EnrollmentType?,
    val accessGateway: AccessGateway?
)
