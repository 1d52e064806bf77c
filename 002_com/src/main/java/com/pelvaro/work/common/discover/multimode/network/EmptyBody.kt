/*
 * Zero-byte payload; its false isNotEmpty stops a POST from writing a body or sending its
 * placeholder Content-Type.
 */
package com.pelvaro.work.common.discover.multimode.network

object EmptyBody : Body {
    override val isNotEmpty = false
    override val contentType = "Invalid"
    override fun toByteArray() = ByteArray(0)
}
