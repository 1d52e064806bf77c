/*
 * Turns an array of string pairs into a FormEncodedBody by spreading it into the vararg.
 */
@file:JvmName("FormEncodedBodyKt")

package com.pelvaro.work.common.discover.multimode.network

fun Array<Pair<String, String>>.asFormEncodedBody() = FormEncodedBody(*this)
