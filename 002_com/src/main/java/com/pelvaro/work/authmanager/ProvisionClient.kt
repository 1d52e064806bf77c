/*
 * Starts device provisioning either from a ProvisionInfo or from a legacy settings map plus a
 * config bundle.
 */
package com.pelvaro.work.authmanager

import android.app.Activity
import android.os.Bundle
import com.pelvaro.work.common.discover.multimode.utils.ProvisionInfo

interface ProvisionClient {

    fun provisionMultiMode(context: Activity, provisionInfo: ProvisionInfo)

    fun provisionLegacy(context: Activity, map: Map<String, String>, configBundle: Bundle)

}
