/*
 * A success-or-failure outcome; successData and failure return the matching case's payload, and
 * reading the wrong one throws ClassCastException.
 */
package com.pelvaro.work.common.discover.multimode.utils

sealed class Result<out T : Any>(val isSuccess: Boolean) {
    val successData: T
        get() {
            if (this !is Success)
                throw ClassCastException("A result must be successful to have data!")
            return this.data
        }

    val failure: Exception
        get() {
            if (this !is Failure)
                throw ClassCastException("A result must be failure to have data!")
            return this.exception
        }
}
