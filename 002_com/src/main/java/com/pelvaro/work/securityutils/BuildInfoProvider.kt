/*
 * Exposes the platform Build identity strings through getters that read Build on each access, so
 * nothing is cached here.
 */
package com.pelvaro.work.securityutils

import android.os.Build

object BuildInfoProvider {
    val brand: String get() = Build.BRAND
    val device: String get() = Build.DEVICE
    val fingerPrint: String get() = Build.FINGERPRINT
    val hardware: String get() = Build.HARDWARE
    val model: String get() = Build.MODEL
    val manufacturer: String get() = Build.MANUFACTURER
    val product: String get() = Build.PRODUCT
    /**
     * Hard-coded to report false on every build.
     */
    val isDebug get(): Boolean = false
}
