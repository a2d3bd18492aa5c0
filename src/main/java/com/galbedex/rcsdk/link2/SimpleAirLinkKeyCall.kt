/*
 * Sends a command frame on the RC air link and settles the call from the reply whose parsed cmd()
 * equals the sent one: a first argument of 1 completes, any other value fails.
 */
package com.galbedex.rcsdk.link2

import com.galbedex.rcsdk.async.CommandBuilder
import com.galbedex.rcsdk.async.SdkState
import com.galbedex.rcsdk.common.error.SkyException

@Deprecated(message = "使用CommonAirLinkKeyCall2替代")
class SimpleAirLinkKeyCall : BaseKeyCall() {
    private var expectedId = ""

    override fun onReceive(linkType: LinkType, receiveData: ByteArray, size: Int) {
        try {
            val w = CommandBuilder.parse(receiveData)
            // Frames for other commands are ignored, but a frame that fails to parse reports
            // onError.
            if (w.cmd() == expectedId) {
                deliver(receiveData)
                if (w.args()[0].toInt() == 1) {
                    complete()
                } else {
                    onError(SkyException(0, "ERROR"))
                }
            }
        } catch (ex: Exception) {
            onError(SkyException(0, ex.message ?: ""))
        }
    }

    override val linkTypes
        get() = arrayOf(LinkType.AIRLINK_RC)

    override fun send(data: ByteArray) {
        // Parse errors here are not caught and reach the caller.
        expectedId = CommandBuilder.parse(data).cmd()
        SdkState.activeLink?.sendData(linkTypes[0], data)
    }
}
