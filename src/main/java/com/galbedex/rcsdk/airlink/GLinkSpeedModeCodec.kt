/*
 * Reads and sets the GLink speed mode through named CommandBuilder commands. decode depends on the
 * global SdkState.deviceType, so the device type must be set before a reply is decoded. For any
 * type outside the listed G-series and TC3 models, the reply is ignored and NORMAL is returned.
 */
package com.galbedex.rcsdk.airlink

import com.galbedex.rcsdk.async.CommandBuilder
import com.galbedex.rcsdk.async.SdkState
import com.galbedex.rcsdk.codec.MessageCodec
import com.galbedex.rcsdk.common.DeviceType
import com.galbedex.rcsdk.common.airlink.GLinkSpeedMode

/**
 * GLink 速度模式 编码/解码器
 */
class GLinkSpeedModeCodec :
    MessageCodec<GLinkSpeedMode> {


    override fun decode(bytes: ByteArray): GLinkSpeedMode {
        var speedMode = GLinkSpeedMode.NORMAL
        val deviceType: DeviceType = SdkState.deviceType
        when (deviceType) {
            DeviceType.G12, DeviceType.G20, DeviceType.G30, DeviceType.TC3,DeviceType.G16 -> {
                // The mode number is the second parsed argument; a missing or non-numeric argument
                // throws out of decode.
                speedMode = GLinkSpeedMode.Companion.find(CommandBuilder.parse(bytes).args()[1].toInt())
            }
            else -> {}
        }
        return speedMode
    }

    override fun getRequest(): ByteArray {
        return CommandBuilder.encode("CMD_AIRLINK_GET_SPEED_MODE")
    }

    override fun encode(t: GLinkSpeedMode?): ByteArray {
        // When t is null, t?.value.toString() produces the text "null" as the argument.
        return CommandBuilder.encode("CMD_AIRLINK_SET_SPEED_MODE", t?.value.toString())
    }
}
