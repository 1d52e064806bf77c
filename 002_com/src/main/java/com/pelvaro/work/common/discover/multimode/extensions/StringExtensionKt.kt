/*
 * String helpers for URL handling: UTF-8 form encoding, parsing into java.net.URL, and adding an
 * https scheme.
 */
@file:JvmName("StringExtensionKt")

package com.pelvaro.work.common.discover.multimode.extensions

import java.net.URL
import java.net.URLEncoder

fun String.urlEncoded() = URLEncoder.encode(this, Charsets.UTF_8.toString())

fun String.toUrl() = URL(this)

fun String.prependHttps(): String {
    return if (startsWith("https:") || startsWith("http:")) {
        this
    } else {
        "https://$this"
    }
}
