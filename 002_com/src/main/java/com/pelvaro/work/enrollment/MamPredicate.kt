/*
 * Decides whether MAM enrollment should proceed from three checks, each logging its own result.
 * shouldEnrollMam chains them with short-circuiting &&, so once one returns false the later checks
 * and their log lines are skipped. No state is kept; every call rereads WorkUtils, SharedDevice
 * and the multi-mode client.
 */
package com.pelvaro.work.enrollment

import android.content.Context
import com.pelvaro.work.common.WorkUtils
import com.pelvaro.work.common.discover.multimode.MultiModeClient
import com.pelvaro.work.log.Logger
import com.pelvaro.work.shareddevice.SharedDevice

class MamPredicate(
    private val context: Context,
    private val multiModeClient: MultiModeClient,
    private val logger: Logger
) {

    fun appCurlIsNotEmpty(): Boolean =
        (!WorkUtils.getAppCURL(context).isNullOrEmpty())
            .also { logger.i("appCurlIsNotEmpty: $it") }


    fun notSharedDeviceOrShareCapable(): Boolean {
        // True for shared-device status 0; any other status passes only when the device is XME
        // shared-devices capable.
        val result = SharedDevice.getStatus(context) == 0 ||
            (SharedDevice.getStatus(context) != 0 &&
                WorkUtils.isXMESharedDevicesCapable(context))

        logger.i("notSharedDeviceOrShareCapable: $result")
        return result
    }

    fun shouldNotEnrollMultiModeOrMamRequired(): Boolean {
        val result =
            !multiModeClient.shouldEnrollMultiMode() || WorkUtils.isCitrixMAMRequired(context)
        logger.i("shouldNotEnrollMultiModeOrMamRequired: $result")
        return result
    }

    fun shouldEnrollMam(): Boolean {
        val result = appCurlIsNotEmpty() && notSharedDeviceOrShareCapable() &&
            shouldNotEnrollMultiModeOrMamRequired()

        logger.i("shouldEnrollMam: $result")
        return result
    }
}
