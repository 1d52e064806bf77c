package com.pelvaro.work.EMM.AndroidWork.policy

import android.os.Build

/**
 * Thrown by extension functions when an API is not available on the current Android platform.*/
class NewApiException(expected: Int): RuntimeException("Expected ${expected}, current: ${Build.VERSION.SDK_INT}")
