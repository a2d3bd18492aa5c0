/*
 * Passes on the value getResultArgument finds for the key V in an AT+INFO reply. If no token
 * contains V, the callback receives null rather than a failure. A null reply produces no call, and
 * queue failures pass through unchanged.
 */
package com.galbedex.rcsdk.aicamera

import com.galbedex.rcsdk.common.callback.CompletionCallbackWith
import com.galbedex.rcsdk.common.error.SkyException

class VersionQueryCallback(
    private val callback: CompletionCallbackWith<String>,
    private val aiCameraAtCommandConnection: AtCommandController
) : CompletionCallbackWith<String> {
    override fun onSuccess(re: String?) {
        re ?: return
        try {
            callback.onSuccess(aiCameraAtCommandConnection.getResultArgument(re, "V"))
        } catch (e: Exception) {
            callback.onFailure(SkyException(502, e))
        }
    }

    override fun onFailure(e: SkyException) {
        callback.onFailure(e)
    }
}
