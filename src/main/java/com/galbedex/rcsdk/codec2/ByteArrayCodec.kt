/*
 * Carries raw bytes in frames with command 0xAF. encodeBytes always builds a 200-byte payload
 * region with length byte 0xC8 (200), copies the caller's bytes to its start and leaves the rest
 * as zeros. decode returns the payload the reply's length byte names, cut to what actually
 * arrived. getRequest sends the query 0x52, 0x01.
 */
package com.galbedex.rcsdk.codec2

import com.galbedex.rcsdk.async.ByteConverter
import com.galbedex.rcsdk.async.CodecUtils
import com.galbedex.rcsdk.async.ConnectionDefaults
import com.galbedex.rcsdk.codec.MessageCodec

class ByteArrayCodec : MessageCodec<ByteArray> {
    override fun decode(bytes: ByteArray): ByteArray {
        // The length is the smaller of the length byte, as converted by ByteConverter.byteToInt,
        // and the number of bytes after the length byte. For example, a claim of 10 with only 7
        // bytes after it gives 7.
        val len = minOf(
            ByteConverter.byteToInt(bytes[ConnectionDefaults.magicBytesA.size + 1]),
            bytes.size - ConnectionDefaults.magicBytesA.size - 2
        )
        // A zero or negative length returns an empty array before the copy is attempted.
        if (len <= 0) {
            return byteArrayOf()
        }
        val data = ByteArray(len)
        System.arraycopy(
            bytes,
            ConnectionDefaults.magicBytesA.size + 2,
            data,
            0,
            len
        )
        return data
    }

    override fun encode(t: ByteArray?): ByteArray {
        // Delegates to encodeBytes, which callers can also reach directly.
        return encodeBytes(t)
    }

    fun encodeBytes(t: ByteArray?): ByteArray {
        if (t == null) return byteArrayOf()
        // The payload region is always 200 bytes whatever the size of t, so a 3-byte input is
        // followed by 197 zero bytes. Input longer than 200 bytes runs into the checksum slot or
        // past the end of the array.
        val packet = ByteArray(ConnectionDefaults.magicBytesA.size + 1 + 1 + 200 + 1)
        var index = 0
        System.arraycopy(
            ConnectionDefaults.magicBytesA,
            0,
            packet,
            index,
            ConnectionDefaults.magicBytesA.size
        )
        index += ConnectionDefaults.magicBytesA.size
        packet[index++] = 0xAF.toByte()
        packet[index++] = 0xC8.toByte()
        System.arraycopy(t, 0, packet, index, t.size)
        // The checksum is placed at the last index because index stops after the copied bytes and
        // does not track the padded end.
        packet[packet.size - 1] = CodecUtils.computeXorChecksum(packet)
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
        packet[index++] = 0xAF.toByte()
        packet[index++] = 0x02
        packet[index++] = 0x52
        packet[index++] = 0x01
        packet[index] = CodecUtils.computeXorChecksum(packet)
        return packet
    }
}
