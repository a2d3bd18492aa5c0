/*
 * Sends a frame on RC and takes as its reply the first frame whose action byte, just after the
 * magic bytes, matches the expected header that send worked out. A matching reply is always
 * delivered, then "NO" in the status bytes fails the task while "OK" or anything else completes
 * it.
 */
package com.galbedex.rcsdk.link2

import com.galbedex.rcsdk.async.ConnectionDefaults
import com.galbedex.rcsdk.async.SdkState
import com.galbedex.rcsdk.common.error.SkyException

// 按帧头匹配应答，RC 链路
internal open class RcHeaderCall() : BaseKeyCall() {
    // 期望的应答帧头
    private var header: Byte = 0x00
    override val linkTypes: Array<LinkType>
        get() {
            val linkType = SdkState.deviceType
            return arrayOf(LinkType.RC)
        }

    override fun onReceive(linkType: LinkType, receiveData: ByteArray, size: Int) {
        try {
            if (receiveData[ConnectionDefaults.magicBytesA.size] == header) {
                deliver(receiveData)
                val realdata = ByteArray(2)
                val index = 2
                System.arraycopy(
                    receiveData,
                    ConnectionDefaults.magicBytesA.size + index,
                    realdata,
                    0,
                    realdata.size
                )
                // Status bytes at m+2 and m+3 for magic length m; a frame that is too short throws
                // and becomes onError.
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
            // Example: an outgoing 0xA2 frame waits for a 0xE2 reply, while an outgoing 0xB5 frame
            // waits for a 0xB5 reply.
            if (data[ConnectionDefaults.magicBytesA.size] == 0xA2.toByte()){
                header = 0xE2.toByte()
            }else{
                header = data.get(ConnectionDefaults.magicBytesA.size)
            }
            SdkState.activeLink?.sendData(linkTypes[0], data)
        } catch (e: Exception) {
            onError(SkyException(0, e.toString()))
        }
    }

}
