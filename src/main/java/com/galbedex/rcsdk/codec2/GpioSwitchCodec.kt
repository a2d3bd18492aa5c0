/*
 * Reads and sets one GPIO switch at a fixed path. The path and the optional device list are passed
 * unchanged to GpioCommand for both the set and the get command.
 */
package com.galbedex.rcsdk.codec2

import com.galbedex.rcsdk.async.CommandBuilder
import com.galbedex.rcsdk.async.GpioCommand
import com.galbedex.rcsdk.codec.MessageCodec
import com.galbedex.rcsdk.common.DeviceType

internal class GpioSwitchCodec(
    val path: String,
    val supportDevices: Array<DeviceType>? = null
) : MessageCodec<Boolean> {

    override fun decode(bytes: ByteArray): Boolean {
        // True only when the third argument of the parsed reply is exactly "1".
        return CommandBuilder.parse(bytes).args()[2] == "1"
    }

    override fun encode(value: Boolean?): ByteArray {
        if (value == null) {
            return ByteArray(0)
        }
        return GpioCommand.buildSet(path, value, supportDevices)
    }

    override fun getRequest(): ByteArray {
        return GpioCommand.buildGet(path, supportDevices)
    }
}
