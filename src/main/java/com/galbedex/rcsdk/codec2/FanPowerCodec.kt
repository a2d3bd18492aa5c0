/*
 * Reads and sets the fan power switch through GpioCommand frames. The GPIO path is chosen from
 * SdkState.deviceType each time fanPowerPath is read, so a change of device type shows up in the
 * next command.
 */
package com.galbedex.rcsdk.codec2

import com.galbedex.rcsdk.async.CommandBuilder
import com.galbedex.rcsdk.async.GpioCommand
import com.galbedex.rcsdk.async.SdkState
import com.galbedex.rcsdk.codec.MessageCodec
import com.galbedex.rcsdk.common.DeviceType

internal class FanPowerCodec : MessageCodec<Boolean> {
    val fanPowerPath: String
        get() {
            // G30 and TC3 use the gpio6 node, and every other device type uses gpio103.
            return if (SdkState.deviceType == DeviceType.G30 || SdkState.deviceType == DeviceType.TC3) {
                "/sys/bus/platform/devices/soc:gpio-ctl/meig_fan_power_gpio6"
            } else {
                "/sys/bus/platform/devices/soc:gpio-ctl/meig_fan_power_gpio103"
            }
        }

    override fun decode(bytes: ByteArray): Boolean {
        // The reply is parsed with CommandBuilder, and the result is true only when its third
        // argument is exactly "1".
        return CommandBuilder.parse(bytes).args()[2] == "1"
    }

    override fun encode(value: Boolean?): ByteArray {
        if (value == null) {
            return ByteArray(0)
        }
        return GpioCommand.buildSet(fanPowerPath, value, null)
    }

    override fun getRequest(): ByteArray {
        return GpioCommand.buildGet(fanPowerPath, null)
    }
}
