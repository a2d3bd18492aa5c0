/*
 * Adapts the raw MCU reply to a version string: it reads a length byte after the prefix and
 * command byte, copies that many bytes and passes them on as text.
 */
package com.galbedex.rcsdk.link

import com.galbedex.rcsdk.async.ConnectionDefaults
import com.galbedex.rcsdk.common.callback.CompletionCallbackWith
import com.galbedex.rcsdk.common.error.ErrorException
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.util.Logger

class VersionCallback(private val callBack: CompletionCallbackWith<String>) :
    CompletionCallbackWith<ByteArray> {
    override fun onSuccess(data: ByteArray) {
        try {
            // Example: a reply framed like the request has 7 at prefix + 1, so the 7 bytes from
            // prefix + 2 become the string; a length byte above 127 turns negative, throws, and
            // ends in onFailure.
            val len =
                data[ConnectionDefaults.magicBytesA.size + 1]
            val bytes = ByteArray(len.toInt())
            System.arraycopy(
                data,
                ConnectionDefaults.magicBytesA.size + 2,
                bytes,
                0,
                len.toInt()
            )
            Logger.getDefault().debug("GR03MCUUpgrade -- version " + String(bytes))

            callBack.onSuccess(String(bytes))
        } catch (e: Exception) {
            Logger.getDefault().debug("GR03MCUUpgrade -- version err1 " + e)
            callBack.onFailure(ErrorException(e))
        }
    }

    override fun onFailure(exception: SkyException?) {
        Logger.getDefault().debug("GR03MCUUpgrade -- version err2 " + exception)

        callBack.onFailure(exception)
    }
}
