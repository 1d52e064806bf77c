package com.pelvaro.work.common.discover.multimode.utils

/**
 * Successful result holding its data; isSuccess is always true.
 */
class Success<out T : Any>(val data: T) : Result<T>(isSuccess = true)
