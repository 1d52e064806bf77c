package com.pelvaro.work.securityutils

object EmulatorUtils {

    /**
     * Whether this is a debug build, as reported by [BuildInfoProvider].
     */
    @JvmStatic
    val isDebug by lazy {
        // Evaluated once on first access and cached for the rest of the process.
        BuildInfoProvider.isDebug
    }

    /**
     * Determine whether the app is running on an Emulator vs a Physical device.
     *
     * The technique used here is based on name analysis.
     *
     */
    @JvmStatic
    val isEmulator by lazy {
        // Computed once on first access, since Build values do not change while the app runs.
        checkIsEmulator(provider = BuildInfoProvider)
    }

    /**
     * Any single match returns true. Brand and device must both start with "generic" to count,
     * while every other field matches alone. All tests are case-sensitive.
     */
    fun checkIsEmulator(
        provider: BuildInfoProvider
    ) =
        ((provider.brand.startsWith("generic") && provider.device.startsWith("generic"))
                || provider.fingerPrint.startsWith("generic") ||
                provider.fingerPrint.startsWith("unknown") ||
                provider.hardware.contains("goldfish") || provider.hardware.contains("ranchu") ||
                provider.model.contains("google_sdk")
                || provider.model.contains("Emulator") || provider.model.contains("Android SDK built for x86 ") ||
                provider.manufacturer.contains("Genymotion") ||
                provider.product.contains("sdk_google")
                || provider.product.contains("google_sdk") || provider.product.contains("sdk") ||
                provider.product.contains("sdk_x86") ||
                provider.product.contains("vbox86p") ||
                provider.product.contains("emulator") ||
                provider.product.contains("simulator"))
}
