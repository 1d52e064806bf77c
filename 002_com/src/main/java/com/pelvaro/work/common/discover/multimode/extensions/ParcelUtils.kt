/*
 * Parcel and Bundle helpers that turn missing values into IllegalArgumentException and store
 * booleans as a single byte.
 */
@file:JvmName("ParcelUtils")

package com.pelvaro.work.common.discover.multimode.extensions

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

fun Parcel.readStringOrThrow(): String {
    return readString() ?: throw IllegalArgumentException("Parcel implementation error: Expecting a String, got null.")
}

/**
 * Any nonzero byte reads as true, and writeBooleanCompat writes 1 or 0. The two must therefore be
 * paired in matching write and read order.
 */
fun Parcel.readBooleanCompat(): Boolean {
    return (readByte() != 0.toByte())
}

fun Parcel.writeBooleanCompat(value: Boolean) {
    writeByte((if (value) 1 else 0).toByte())
}

fun <T : Parcelable> Bundle.getParcelableOrThrow(key: String): T {
    return getParcelable<T>(key) ?: throw IllegalArgumentException("Param $key not found in bundle!")
}
