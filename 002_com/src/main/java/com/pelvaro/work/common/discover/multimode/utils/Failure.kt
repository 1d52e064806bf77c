/*
 * The failed Result case, carrying the exception behind the failure.
 */
package com.pelvaro.work.common.discover.multimode.utils

class Failure<out T: Any>(val exception: Exception) : Result<T>(isSuccess = false)
