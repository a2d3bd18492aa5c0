/*
 * Listens for GLink sky devices only while SdkState.deviceType is G12, G20, G30, TC3 or G16. For
 * those types, getRequest sends the listen command and decode builds the device array from the
 * reply; for any other type, both return empty arrays. Both read that shared global, so the
 * outcome depends on the device type at the moment of each call.
 */
package com.galbedex.rcsdk.airlink

import com.galbedex.rcsdk.async.CommandBuilder
import com.galbedex.rcsdk.async.SdkState
import com.galbedex.rcsdk.codec.MessageCodec
import com.galbedex.rcsdk.common.DeviceType
import com.galbedex.rcsdk.common.airlink.GLinkSkyDevice

class SkyDeviceListCodec : MessageCodec<Array<GLinkSkyDevice>> {

    override fun encode(t: Array<GLinkSkyDevice>?): ByteArray {
        return ByteArray(0)
    }

    override fun decode(bytes: ByteArray): Array<GLinkSkyDevice> {
        when (SdkState.deviceType) {
            DeviceType.G12, DeviceType.G20,DeviceType.G30 , DeviceType.TC3,DeviceType.G16 -> {
                // fields[1] 为设备数量，其后依次为设备编号
                val fields = CommandBuilder.parse(bytes).args()
                // Fields 1 to 4 of "3", "7", "2", "9" yield three devices found from 7, 2 and 9; a
                // non-numeric count or id throws NumberFormatException, and fewer ids than the
                // count runs past the field list.
                val size = fields[1].toInt()
                return Array(size) { GLinkSkyDevice.find(fields[2 + it].toInt()) }
            }

            else -> {}
        }
        return emptyArray()
    }

    override fun getRequest(): ByteArray {
        when (SdkState.deviceType) {
            DeviceType.G12, DeviceType.G20,DeviceType.G30, DeviceType.TC3 , DeviceType.G16->
                return CommandBuilder.encode("CMD_AIRLINK_LISTEN_GLINK_SKY_DEVICE")

            else -> {}
        }
        return ByteArray(0)
    }
}
