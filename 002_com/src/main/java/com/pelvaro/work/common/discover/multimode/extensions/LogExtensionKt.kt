/*
 * Creates a Logger tagged with the simple class name of the reified type, so getLogger<Foo>() logs
 * under the tag Foo.
 */
@file:JvmName("LogExtensionKt")

package com.pelvaro.work.common.discover.multimode.extensions

import com.pelvaro.work.log.Logger

inline fun <reified T> getLogger(): Logger {
    return Logger.getLogger(T::class.java.simpleName)
}
