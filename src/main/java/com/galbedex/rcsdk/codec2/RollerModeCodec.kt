/*
 * Converts a RollerMode holding two roller settings to and from framed messages. Each frame is
 * laid out as the ConnectionDefaults.magicBytesA header, command byte 0xC7, a length byte, the
 * payload and a closing checksum byte. decode copies the two payload bytes out of a received
 * frame, and encode builds a set frame whose payload depends on SdkState.deviceType. getRequest
 * builds a fixed read frame under the same command. Both builders write bytes in order with a
 * running index and compute the checksum last, once every other byte is in place.
 */
package com.galbedex.rcsdk.codec2

import com.galbedex.rcsdk.async.CodecUtils
import com.galbedex.rcsdk.async.ConnectionDefaults
import com.galbedex.rcsdk.async.SdkState
import com.galbedex.rcsdk.codec.MessageCodec
import com.galbedex.rcsdk.common.DeviceType
import com.galbedex.rcsdk.common.remotecontroller.RollerMode
import com.galbedex.rcsdk.common.remotecontroller.RollerModeValue
import java.lang.System.arraycopy

class RollerModeCodec: MessageCodec<RollerMode> {
    override fun decode(bytes: ByteArray): RollerMode {
        val rollerData = ByteArray(2)
        // The offset skips the header, command and length bytes; a frame shorter than the header
        // size plus 4 makes arraycopy throw IndexOutOfBoundsException.
        arraycopy(bytes, ConnectionDefaults.magicBytesA.size + 2, rollerData, 0, rollerData.size)

        val rollerMode = RollerMode()
        rollerMode.roller1 = RollerModeValue.valueOf(rollerData[0])
        rollerMode.roller2 = RollerModeValue.valueOf(rollerData[1])

        return rollerMode
    }

    override fun encode(value: RollerMode?): ByteArray {
        if (value == null) return ByteArray(0)
        // header, command, payload length, two roller bytes, checksum
        var index = 0
        val data = ByteArray(ConnectionDefaults.magicBytesA.size + 3 + 2)
        arraycopy(ConnectionDefaults.magicBytesA, 0, data, index, ConnectionDefaults.magicBytesA.size)
        index += ConnectionDefaults.magicBytesA.size
        data[index++] = 0xC7.toByte()
        data[index++] = 2
        when(SdkState.deviceType){
            // G20 frames carry only roller1, with a zero in the second slot, so roller2 is
            // ignored; an UNKNOWN roller1 returns an empty array, as a null input does.
            DeviceType.G20->{
                if (value.roller1 == RollerModeValue.UNKNOWN){
                    return ByteArray(0)
                }
                data[index++] = value.roller1.value.toByte()
                data[index++] = 0
            }
            else->{
                if (value.roller1 == RollerModeValue.UNKNOWN || value.roller2 == RollerModeValue.UNKNOWN){
                    return ByteArray(0)
                }
                data[index++] = value.roller1.value.toByte()
                data[index++] = value.roller2.value.toByte()
            }
        }

        // The checksum slot is still zero when the whole array is passed in.
        data[index] = CodecUtils.computeXorChecksum(data)
        return data
    }

    override fun getRequest(): ByteArray {
        // header, command, length 2, 'R', 0x01, checksum
        var index = 0
        val data = ByteArray(ConnectionDefaults.magicBytesA.size + 3 + 2)
        arraycopy(ConnectionDefaults.magicBytesA, 0, data, index, ConnectionDefaults.magicBytesA.size)
        index += ConnectionDefaults.magicBytesA.size
        data[index++] = 0xC7.toByte()
        data[index++] = 2
        data[index++] = 'R'.code.toByte()
        data[index++] = 0x01
        data[index] = CodecUtils.computeXorChecksum(data)
        return data
    }
}
