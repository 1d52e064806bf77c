/*
 * Contract for request payloads: a media type, an emptiness flag and the bytes to send.
 */
package com.pelvaro.work.common.discover.multimode.network

interface Body {
    val contentType: String
    val isNotEmpty: Boolean
    fun toByteArray(): ByteArray
}
