/*
 * Performs the same routing as for the H12. Each decoded RC command frame from RCCmdDecoder2 goes
 * to every device link callback and key listener whose linkTypes include LinkType.RC, once per
 * matching entry. onRCRXData discards raw receive data.
 */
package com.galbedex.rcsdk.link

import com.galbedex.rcsdk.async.SdkState
import com.galbedex.rcsdk.internal.RCCmdDecoder2
import com.galbedex.rcsdk.link2.LinkType

/**
 * H12Pro 遥控器 RC 指令数据转发器
 */
class H12ProCmdDataForwarder : RCCmdDecoder2.DataCallBack {
    override fun onRCCmdData(rccmdData: ByteArray?, len: Int) {
        // 转发遥控器 RC 指令数据给已注册的设备和监听器
        rccmdData ?: return
        // flattenDevices() may return null, and then only the key listeners get the frame.
        SdkState.flattenDevices()?.forEach { device ->
            device.linkCallback.apply {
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
