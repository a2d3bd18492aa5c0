/*
 * Turns an AT+LED -? reply into the LED state by reading the -e token, which gives true only when
 * it equals 1. A missing or non-numeric value becomes SkyException 502, queue failures pass
 * through unchanged, and a null reply produces no call.
 */
package com.galbedex.rcsdk.aicamera

import com.galbedex.rcsdk.common.callback.CompletionCallbackWith
import com.galbedex.rcsdk.common.error.SkyException

class LedQueryCallback(private val callback: CompletionCallbackWith<Boolean>, private val aiCameraAtCommandConnection: AtCommandController) :
    CompletionCallbackWith<String> {
    override fun onSuccess(re: String?) {
        re ?: return
        try {
            callback.onSuccess(aiCameraAtCommandConnection.getResultArgument(re, "-e")!!.toInt() == 1)
        } catch (e: Exception) {
            callback.onFailure(SkyException(502,e))
        }
    }

    override fun onFailure(e: SkyException) {
        callback.onFailure(e)
    }
}
