@file:JvmName("InvitationParserKt")

package com.tellelin.enroll.invitation

//QUERY PARAMETERS FOR INVITATION URL
const val QUERY_PARAMETER_USER = "u"
const val QUERY_PARAMETER_TOKEN = "t"
const val QUERY_PARAMETER_PATH = "p"
/**
 * Its value is expected as "host:port". The parser splits it on the colon.
 */
const val QUERY_PARAMETER_HOST_AND_PORT = "s"
