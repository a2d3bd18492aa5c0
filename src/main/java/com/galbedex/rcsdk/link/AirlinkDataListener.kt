/*
 * Fans raw bytes from the air-link module out to every registered device callback and key listener
 * subscribed to LinkType.AIRLINK_RC; the connection events are ignored.
 */
package com.galbedex.rcsdk.link

import com.galbedex.rcsdk.async.SdkState
import com.galbedex.rcsdk.comm.CommListener
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.link2.LinkType

class AirlinkDataListener : CommListener {
    override fun onReadData(data: ByteArray?) {
        // Null reads are dropped; the full array length is passed on as the byte count.
        data ?: return
        // 遍历设备回调列表
        val devices = SdkState.flattenDevices()
        devices?.forEach { device ->
            val callBackValue = device.linkCallback
            callBackValue.linkTypes.forEach { linkType ->
                if (linkType == LinkType.AIRLINK_RC) {
                    callBackValue.onReceive(linkType, data, data.size)
                }
            }
        }
        // 遍历按键回调列表
        val keyCallbacks = SdkState.getKeyListeners()
        // Key listeners get the same frame after all device callbacks, once for each matching link
        // type entry.
        keyCallbacks?.forEach { keyCallback ->
            val linkTypes = keyCallback.keyCallValue.linkTypes
            linkTypes.forEach { linkType ->
                if (linkType == LinkType.AIRLINK_RC) {
                    keyCallback.keyCallValue.onReceive(linkType, data, data.size)
                }
            }
        }
    }

    override fun onDisconnect() {
    }

    override fun onConnectSuccess() {
    }

    override fun onConnectFail(e: SkyException?) {
    }
}
