/*
 * Waits on RC for a 0xA0 or 0xA1 reply frame and ends the task from its status bytes. Other action
 * bytes are ignored, so the task keeps waiting.
 */
package com.galbedex.rcsdk.link2

import com.galbedex.rcsdk.async.ConnectionDefaults
import com.galbedex.rcsdk.async.SdkState
import com.galbedex.rcsdk.common.error.SkyException

// 处理 0xA0/0xA1 应答帧，RC 链路
internal class RcFrameCall() : BaseKeyCall() {
    override val linkTypes: Array<LinkType>
        get() = arrayOf(LinkType.RC)

    override fun onReceive(linkType: LinkType, receiveData: ByteArray, size: Int) {
        try {
            val action = receiveData[ConnectionDefaults.magicBytesA.size]
            if (action == 0xa0.toByte() || action == 0xa1.toByte()) {
                // The bytes are delivered before the status is checked, so the caller receives the
                // frame even when it then fails.
                deliver(receiveData)
                // The status bytes sit at m+2 and m+3 for magic length m. "NO" fails; "OK" and any
                // other value complete.
                val realdata = ByteArray(2)
                val index = 2
                System.arraycopy(
                    receiveData,
                    ConnectionDefaults.magicBytesA.size + index,
                    realdata,
                    0,
                    realdata.size
                )
                if (realdata[0] == 'O'.code.toByte() && realdata[1] == 'K'.code.toByte()) {
                    complete()
                } else if (realdata[0] == 'N'.code.toByte() && realdata[1] == 'O'.code.toByte()) {
                    onError(SkyException(0, "ERROR"))
                } else {
                    complete()
                }
            }
        } catch (e: Exception) {
            onError(SkyException(0, e.toString()))
        }

    }

    override fun send(data: ByteArray) {
        try {
            SdkState.activeLink?.sendData(linkTypes[0], data)
        } catch (e: Exception) {
            onError(SkyException(0, e.toString()))
        }

    }
}
