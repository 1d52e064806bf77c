/*
 * Holds the enrollment connection fields parsed from an invitation URL.
 */
package com.tellelin.enroll.invitation

data class Invitation(
  val host: String,
  val port: Int,
  val path: String?,
  val user: String,
  val token: String,
  val url: String
)
