/*
 * Turns an AT+VIDEO -? reply into the bitrate by reading the -b token with getResultArgument and
 * passing it on as an Int. A missing or non-numeric value becomes SkyException 502, queue failures
 * pass through unchanged, and a null reply produces no call.
 */
package com.galbedex.rcsdk.aicamera

import com.galbedex.rcsdk.common.callback.CompletionCallbackWith
import com.galbedex.rcsdk.common.error.SkyException

class BitrateQueryCallback(
    private val callback: CompletionCallbackWith<Int>,
    private val aiCameraAtCommandConnection: AtCommandController
) : CompletionCallbackWith<String> {
    override fun onSuccess(re: String?) {
        re ?: return
        try {
            callback.onSuccess(
                aiCameraAtCommandConnection.getResultArgument(re, "-b")!!.toInt()
            )
        } catch (e: Exception) {
            callback.onFailure(SkyException(502, e))
        }
    }

    override fun onFailure(e: SkyException) {
        callback.onFailure(e)
    }
}
