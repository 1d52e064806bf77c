package com.pelvaro.work.common.discover.multimode.profile

/**
 * Data class holding the necessary usable data after the enrollment profile handling.
 *
 * @param mode is the mode to be set.
 * @param isAskForEnrollment indicates if the client must ask for enrollment from the user.
 */
data class EnrollmentProfileResult(val mode: Int, val isAskForEnrollment: Boolean, val isInvitation: Boolean)
