/*
 * Adapts a CompletionCallback to the AT+NET command. Any successful reply calls onResult(null), a
 * failure passes its SkyException on, and a null callback is ignored.
 */
package com.galbedex.rcsdk.aicamera

import com.galbedex.rcsdk.common.callback.CompletionCallback
import com.galbedex.rcsdk.common.callback.CompletionCallbackWith
import com.galbedex.rcsdk.common.error.SkyException

class SetNetConfigCallback(private val callback: CompletionCallback?) : CompletionCallbackWith<String> {
    override fun onSuccess(re: String?) {
        callback?.onResult(null)
    }

    override fun onFailure(e: SkyException) {
        callback?.onResult(e)
    }
}
