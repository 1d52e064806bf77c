/*
 * Reads a required query parameter from a Uri. It throws an IllegalArgumentException naming the
 * parameter when getQueryParameter returns null.
 */
@file:JvmName("UriExtensionKt")

package com.pelvaro.work.common.discover.multimode.extensions

import android.net.Uri

fun Uri.getQueryParameterOrThrow(parameter: String): String {
    return this.getQueryParameter(parameter) ?: throw IllegalArgumentException("Couldn't find parameter $parameter")
}
