/*
 * Builds the stop-pairing command for the current SdkState.deviceType. encode ignores its argument
 * and delegates to getRequest, and decode returns a new EmptyMsg without reading the bytes.
 */
package com.galbedex.rcsdk.codec2

import com.galbedex.rcsdk.async.CommandBuilder
import com.galbedex.rcsdk.async.SdkState
import com.galbedex.rcsdk.codec.MessageCodec
import com.galbedex.rcsdk.common.DeviceType
import com.galbedex.rcsdk.common.EmptyMsg

/**
 * 停止对频命令编解码
 */
internal class StopPairCodec : MessageCodec<EmptyMsg> {

    override fun decode(bytes: ByteArray): EmptyMsg {
        return EmptyMsg()
    }

    override fun encode(value: EmptyMsg?): ByteArray {
        return getRequest()
    }

    override fun getRequest(): ByteArray {
        return when (SdkState.deviceType) {
            DeviceType.G12,
            DeviceType.G20,
            DeviceType.G30,
            DeviceType.TC3,
            DeviceType.G16 -> {
                // Only the G12, G20, G30, TC3 and G16 types get a command. Every other type,
                // including H12 and H16, gets an empty array.
                CommandBuilder
                    .encode("CMD_AIRLINK_STOP_PAIR")
            }
            else -> {
                ByteArray(0)
            }
        }
    }
}
