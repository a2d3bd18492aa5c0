/*
 * Receives decoded remote-controller command frames from RCCmdDecoder2. It passes each frame to
 * every registered device link callback and every key listener that subscribes to LinkType.RC. Raw
 * RX data is dropped.
 */
package com.galbedex.rcsdk.link

import com.galbedex.rcsdk.async.SdkState
import com.galbedex.rcsdk.internal.RCCmdDecoder2
import com.galbedex.rcsdk.link2.LinkType

/**
 * H12 遥控器 RC 指令数据转发器
 * 将解码后的遥控器指令分发给已注册的设备和监听器
 */
class H12CmdDataForwarder : RCCmdDecoder2.DataCallBack {

    /**
     * 收到 RC 指令数据时回调
     */
    override fun onRCCmdData(rccmdData: ByteArray?, len: Int) {
        rccmdData ?: return
        SdkState.flattenDevices()?.forEach { device ->
            device.linkCallback.apply {
                // A callback that lists RC twice in linkTypes receives the frame twice. len comes
                // from the decoder, not from rccmdData.size.
                linkTypes.forEach { linkType ->
                    if (linkType == LinkType.RC) {
                        onReceive(linkType, rccmdData, len)
                    }
                }
            }
        }

        SdkState.getKeyListeners().forEach {
            it.keyCallValue.apply {
                linkTypes.forEach { linkType ->
                    if (linkType == LinkType.RC) {
                        onReceive(linkType, rccmdData, len)
                    }
                }
            }
        }

    }

    override fun onRCRXData(rcrxData: ByteArray?, len: Int) {}
}
