/*
 * Routes multi-mode provisioning to the EMM provider chosen by the Android Enterprise flag, and
 * legacy provisioning straight to EnrollClient. It holds no state of its own.
 */
package com.pelvaro.work.authmanager

import android.app.Activity
import android.os.Bundle
import com.pelvaro.work.EMM.EMMProviderFactory
import com.pelvaro.work.common.discover.multimode.utils.ProvisionInfo
import com.tellelin.enroll.EnrollClient

class ProvisionClientImpl : ProvisionClient {

    override fun provisionMultiMode(context: Activity, provisionInfo: ProvisionInfo) {
        EMMProviderFactory
            .getEmmProvider(provisionInfo.isAndroidEnterprise)
            .provision(context, provisionInfo)
    }

    override fun provisionLegacy(context: Activity, map: Map<String, String>, configBundle: Bundle) {
        EnrollClient.provision(context, map, configBundle)
    }

}
