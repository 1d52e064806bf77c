/*
 * Deserializes JSON from an InputStream into a given class with the shared Gson instance from
 * MultiModeFactory. It returns null instead of propagating Gson parse or I/O errors.
 */
@file:JvmName("InputStreamExtensionKt")

package com.pelvaro.work.common.discover.multimode.extensions

import com.pelvaro.work.common.discover.multimode.MultiModeFactory
import com.pelvaro.work.log.Logger
import com.google.gson.JsonIOException
import com.google.gson.JsonSyntaxException
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.charset.Charset
import kotlin.io.readBytes

private val logger = Logger.getLogger("InputStream.deserializeAs")

/**
 * Syntax and I/O errors are logged and become null. The stream is not closed here, so the caller
 * still owns it. The reader uses the platform default charset.
 */
fun <T> InputStream.deSerializedAs(aClass: Class<T>): T? {
    try {
        val reader = InputStreamReader(this)
        return MultiModeFactory.gSon.fromJson(reader, aClass)
    } catch (e: JsonSyntaxException) {
        logger.e("deserializeEntity: ", e)
    } catch (e: JsonIOException) {
        logger.e("deserializeEntity: ", e)
    }
    return null
}

private fun InputStream.asUtf8String() = this.readBytes().toString(Charset.forName("UTF-8"))
