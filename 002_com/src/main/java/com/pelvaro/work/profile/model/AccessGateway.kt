package com.pelvaro.work.profile.model

/**
 * The gateway named in the enrollment profile; url is null when the profile names none.
 */
data class AccessGateway(val url: String?)
