/*
 * Internal constants shared within the multimode package: two flag names, an Authorization header
 * name with its bearer prefix, the text "unknown", and port 8443.
 */
package com.pelvaro.work.common.discover.multimode

internal const val MULTI_MODE_ENABLED = "multiModeEnabled"
internal const val MULTI_MODE_MFA_ENABLED = "multiModeMfaEnabled"
internal const val CEM_AUTH_AUTHORIZATION_HEADER_BEARER_PREFIX = "CemAuth Bearer"
internal const val CEM_AUTH_AUTHORIZATION_HEADER = "Authorization"
internal const val DTO_RECEIVED_NULL_STRING: String = "unknown"
internal const val PREFERRED_HTTPS_PORT: Int = 8443
