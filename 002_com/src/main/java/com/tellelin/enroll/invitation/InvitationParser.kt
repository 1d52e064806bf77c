package com.tellelin.enroll.invitation

import android.net.Uri
import com.pelvaro.work.common.discover.multimode.extensions.getQueryParameterOrThrow

class InvitationParser {

  /**
   *  Parses the invitation string into [Invitation] model class containing data to connect
   *  to the enrollment server. Caution: no data validation included.
   */
  fun parse(invitationUrl: String): Invitation {
    val uri = Uri.parse(invitationUrl)
    val path = uri.getQueryParameterOrThrow(QUERY_PARAMETER_PATH)
    val token = uri.getQueryParameterOrThrow(QUERY_PARAMETER_TOKEN)
    val user = uri.getQueryParameterOrThrow(QUERY_PARAMETER_USER)
    // "s" carries "host:port". A missing port makes index 1 throw, and a non-numeric port makes
    // parseInt throw.
    val hostAndPort = uri.getQueryParameterOrThrow(QUERY_PARAMETER_HOST_AND_PORT)
      .split(":")
    val host = hostAndPort[0]
    val port = Integer.parseInt(hostAndPort[1])
    val url = "https://$host:$port$path"

    return Invitation(host, port, path, user, token, url)
  }
}
