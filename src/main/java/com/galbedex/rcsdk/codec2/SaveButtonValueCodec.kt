/*
 * Converts SaveButtonValue, which holds eight key flags, to and from frames with command 0xC6.
 * encode writes one byte per key, 0x01 for true and 0x00 for false. getRequest asks with 0x52,
 * 0x01. decode sets only the keys covered by the reply's clamped length byte and leaves the rest
 * at their defaults.
 */
package com.galbedex.rcsdk.codec2

import com.galbedex.rcsdk.async.CodecUtils
import com.galbedex.rcsdk.async.ConnectionDefaults
import com.galbedex.rcsdk.codec.MessageCodec
import com.galbedex.rcsdk.common.remotecontroller.SaveButtonValue

class SaveButtonValueCodec : MessageCodec<SaveButtonValue> {
    override fun decode(bytes: ByteArray): SaveButtonValue {
        val startIndex = ConnectionDefaults.magicBytesA.size
        // A signed length byte above 0x7F clamps to 0. A claim longer than what follows the length
        // byte is cut to that count, so a claim of 8 with 5 bytes remaining gives 5.
        val length = bytes[startIndex + 1].toInt()
            .coerceIn(0, maxOf(0, bytes.size - startIndex - 2))
        val data = ByteArray(length)
        System.arraycopy(bytes, startIndex + 2, data, 0, data.size)
        val cmdData = SaveButtonValue()
        // Each key is true only when its byte is exactly 0x01, so 0x02 reads as false.
        if (data.size >= 1) {
            cmdData.key1 = data[0] == 0x01.toByte()
        }
        if (data.size >= 2) {
            cmdData.key2 = data[1] == 0x01.toByte()
        }
        if (data.size >= 3) {
            cmdData.key3 = data[2] == 0x01.toByte()
        }
        if (data.size >= 4) {
            cmdData.key4 = data[3] == 0x01.toByte()
        }
        if (data.size >= 5) {
            cmdData.key5 = data[4] == 0x01.toByte()
        }
        if (data.size >= 6) {
            cmdData.key6 = data[5] == 0x01.toByte()
        }
        if (data.size >= 7) {
            cmdData.key7 = data[6] == 0x01.toByte()
        }
        if (data.size >= 8) {
            cmdData.key8 = data[7] == 0x01.toByte()
        }
        return cmdData
    }

    override fun encode(t: SaveButtonValue?): ByteArray {
        if (t == null) return byteArrayOf()
        // The frame is the header, command 0xC6, a length of 0x08, eight key bytes from key1 to
        // key8, and one checksum byte.
        val packet = ByteArray(ConnectionDefaults.magicBytesA.size + 1 + 1 + 8 + 1)
        var index = 0
        System.arraycopy(
            ConnectionDefaults.magicBytesA,
            0,
            packet,
            index,
            ConnectionDefaults.magicBytesA.size
        )
        index += ConnectionDefaults.magicBytesA.size
        packet[index++] = 0xC6.toByte()
        packet[index++] = 0x08
        packet[index++] = (if (t.key1) 0x01 else 0x00).toByte()
        packet[index++] = (if (t.key2) 0x01 else 0x00).toByte()
        packet[index++] = (if (t.key3) 0x01 else 0x00).toByte()
        packet[index++] = (if (t.key4) 0x01 else 0x00).toByte()
        packet[index++] = (if (t.key5) 0x01 else 0x00).toByte()
        packet[index++] = (if (t.key6) 0x01 else 0x00).toByte()
        packet[index++] = (if (t.key7) 0x01 else 0x00).toByte()
        packet[index++] = (if (t.key8) 0x01 else 0x00).toByte()
        // The checksum is written last, while the final slot still holds zero.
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
        // The query reuses command 0xC6 but with a two-byte payload, so its length byte is 0x02
        // rather than 0x08.
        packet[index++] = 0xC6.toByte()
        packet[index++] = 0x02
        packet[index++] = 0x52
        packet[index++] = 0x01
        packet[index] = CodecUtils.computeXorChecksum(packet)
        return packet
    }
}
