/*
 * A single-method step that turns a parameter into a Result and may throw IOException or
 * InterruptedException.
 */
package com.pelvaro.work.common.discover.multimode.utils.chain

import com.pelvaro.work.common.discover.multimode.utils.Result

import java.io.IOException

fun interface Handler<in Param, out R : Any> {

    @Throws(IOException::class, InterruptedException::class)
    fun handle(parameters: Param): Result<R>

}
