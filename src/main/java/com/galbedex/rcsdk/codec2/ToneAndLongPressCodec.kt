/*
 * Converts ToneAndLongPress to and from frames with command 0xC4. Payload byte 0 carries the
 * ToneVolume value and byte 1 is 0x01 when long press is on. decode reads the two payload bytes
 * without checking the command byte. encode returns an empty array for null or for an UNKNOWN
 * tone. getRequest sends the query 0x52, 0x01.
 */
package com.galbedex.rcsdk.codec2

import com.galbedex.rcsdk.async.CodecUtils
import com.galbedex.rcsdk.async.ConnectionDefaults
import com.galbedex.rcsdk.codec.MessageCodec
import com.galbedex.rcsdk.common.remotecontroller.ToneAndLongPress
import com.galbedex.rcsdk.common.remotecontroller.ToneVolume

class ToneAndLongPressCodec : MessageCodec<ToneAndLongPress> {
    override fun decode(bytes: ByteArray): ToneAndLongPress {
        val data = ByteArray(2)
        System.arraycopy(
            bytes,
            ConnectionDefaults.magicBytesA.size + 2,
            data,
            0,
            data.size
        )
        // The raw first byte goes to ToneVolume.valueOf. Any second byte other than 0x01 means
        // long press is off.
        return ToneAndLongPress(ToneVolume.Companion.valueOf(data[0]), data[1].toInt() == 0x01)
    }

    override fun encode(t: ToneAndLongPress?): ByteArray {
        if (t == null) {
            return byteArrayOf()
        }
        // An UNKNOWN tone produces no frame, just as null does.
        if (t.tone == ToneVolume.UNKNOWN) {
            return byteArrayOf()
        }
        val packet = ByteArray(ConnectionDefaults.magicBytesA.size + 1 + 1 + 2 + 1)
        var index = 0
        System.arraycopy(
            ConnectionDefaults.magicBytesA,
            0,
            packet,
            index,
            ConnectionDefaults.magicBytesA.size
        )
        index += ConnectionDefaults.magicBytesA.size
        packet[index++] = 0xC4.toByte()
        packet[index++] = 0x02
        // The tone's value is cut to its low eight bits by toByte before it goes into the payload.
        packet[index++] = t.tone.value.toByte()
        packet[index++] = if (t.longPress) 0x01 else 0x00
        // The checksum is written after both payload bytes, over an array whose last slot is still
        // zero.
        packet[index] = CodecUtils.computeXorChecksum(packet)
        return packet
    }

    override fun getRequest(): ByteArray {
        val packet = ByteArray(ConnectionDefaults.magicBytesA.size + 1 + 1 + 2 + 1)
        var index = 0
        System.arraycopy(
            ConnectionDefaults.magicBytesA,
            0,
            packet,
            index,
            ConnectionDefaults.magicBytesA.size
        )
        index += ConnectionDefaults.magicBytesA.size
        packet[index++] = 0xC4.toByte()
        packet[index++] = 0x02
        packet[index++] = 0x52
        packet[index++] = 0x01
        packet[index] = CodecUtils.computeXorChecksum(packet)
        return packet
    }
}
