/*
 * Sends binary frames on the RC link and settles the call from the reply whose status byte, at
 * offset magicBytesA.size, equals the one in the sent frame. send records that byte, and onReceive
 * ignores frames with any other value there. In a matching frame, the two bytes two positions past
 * that offset decide the result: 0x4E 0x4F fails, and anything else completes.
 */
package com.galbedex.rcsdk.link2

import com.galbedex.rcsdk.async.ConnectionDefaults
import com.galbedex.rcsdk.async.SdkState
import com.galbedex.rcsdk.common.error.SkyException

open class RcKeyCall : BaseKeyCall() {
    private var expectedByte: Byte = 0

    /**
     * 处理遥控链路回包，按状态字判断结果。
     */
    override fun onReceive(linkType: LinkType, receiveData: ByteArray, size: Int) {
        try {
            // A frame shorter than magicBytesA.size + 1 throws here and reports onError; a
            // matching frame shorter than magicBytesA.size + 4 fails in the copy.
            val resultByte =
                receiveData[ConnectionDefaults.magicBytesA.size]
            if (resultByte == expectedByte) {
                // 将原始包交给上层解析
                deliver(receiveData)
                val byte = ByteArray(2)
                System.arraycopy(
                    receiveData, ConnectionDefaults.magicBytesA.size + 2, byte, 0, 2
                )
                if (byte[0].toInt() == 0x4F && byte[1].toInt() == 0x4B) {
                    complete()
                } else if (byte[0].toInt() == 0x4E && byte[1].toInt() == 0x4F) {
                    onError(SkyException(0, "ERROR"))
                } else {
                    // 其他状态字也视为成功
                    complete()
                }
            }
        } catch (ex: Exception) {
            onError(SkyException(0, ex.toString()))
        }
    }

    override val timeout: Long
        get() {
            return 1500L
        }

    override val linkTypes
        get() = arrayOf(LinkType.RC)

    override fun send(data: ByteArray) {
        try {
            expectedByte =
                data[ConnectionDefaults.magicBytesA.size]
            // With no active link the !! throws, and the catch reports it through onError.
            SdkState.activeLink!!.sendData(linkTypes[0], data)
        } catch (ex: Exception) {
            onError(SkyException(0, ex.toString()))
        }
    }
}
