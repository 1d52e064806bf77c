/*
 * Form-encodes pairs as key=value joined by '&', with each side passed through urlEncoded, as
 * UTF-8 bytes; with no pairs isNotEmpty is false, so a POST sends no body.
 */
package com.pelvaro.work.common.discover.multimode.network

import com.pelvaro.work.common.discover.multimode.extensions.urlEncoded

class FormEncodedBody(vararg val pairs: Pair<String, String>) : Body {
    override val contentType = "application/x-www-form-urlencoded"
    override val isNotEmpty get() = pairs.isNotEmpty()
    override fun toByteArray() =
        pairs.joinToString("&") { (key, value) -> "${key.urlEncoded()}=${value.urlEncoded()}" }
            .toByteArray()
}
