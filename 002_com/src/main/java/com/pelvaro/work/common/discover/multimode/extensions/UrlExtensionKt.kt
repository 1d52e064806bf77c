@file:JvmName("UrlExtensionKt")

package com.pelvaro.work.common.discover.multimode.extensions

import java.net.URL

fun URL.buildEnrollmentProfileUrl(): String {
    // A missing or standard HTTPS port is replaced by the enrollment port 8443.
    val portPart = if (port == -1 || port == 443) 8443 else port
    return "https://${host}:$portPart/Citrix/enrollmentprofile"
}
