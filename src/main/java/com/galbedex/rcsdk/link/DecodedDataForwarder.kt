/*
 * Receives frames decoded from the remote-controller serial stream and hands each one to every
 * device callback and key listener subscribed to LinkType.RC.
 */
package com.galbedex.rcsdk.link

import com.galbedex.rcsdk.async.SdkState
import com.galbedex.rcsdk.internal.RCCmdDecoder2
import com.galbedex.rcsdk.link2.LinkType

class DecodedDataForwarder internal constructor() : RCCmdDecoder2.DataCallBack {
    /**
     * Receivers get the decoder's len rather than the array size and must read only that many
     * bytes.
     */
    override fun onRCCmdData(rccmdData: ByteArray?, len: Int) {
        rccmdData ?: return
        val devices = SdkState.flattenDevices()
        devices?.forEach { device ->
            val callBackValue = device.linkCallback
            callBackValue.linkTypes.forEach { linkType ->
                if (linkType == LinkType.RC) {
                    callBackValue.onReceive(linkType, rccmdData, len)
                }
            }
        }

        // Key listeners run after all device callbacks have been called.
        val keyCallbacks = SdkState.getKeyListeners()

        keyCallbacks.forEach { keyCallback ->
            // 获取 keyCallback 的 linkTypes
            val linkTypes = keyCallback.keyCallValue.linkTypes

            // 遍历 linkTypes 并处理
            linkTypes.forEach { linkType ->
                if (linkType == LinkType.RC) {
                    // 调用 keyCallback 的回调方法
                    keyCallback.keyCallValue.onReceive(linkType, rccmdData, len)
                }
            }
        }
    }

    /**
     * RX data from the decoder is not forwarded anywhere.
     */
    override fun onRCRXData(rcrxData: ByteArray?, len: Int) {
    }
}
