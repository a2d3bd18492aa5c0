/*
 * Decodes replies to a query with command 0xB1 into integers, one from each two-byte pair of
 * payload. encode never builds a frame and always returns an empty array.
 */
package com.galbedex.rcsdk.codec2

import com.galbedex.rcsdk.async.ByteConverter
import com.galbedex.rcsdk.async.CodecUtils
import com.galbedex.rcsdk.async.ConnectionDefaults
import com.galbedex.rcsdk.codec.MessageCodec

class IntArrayCodec : MessageCodec<IntArray> {
    override fun decode(bytes: ByteArray): IntArray {
        val startIndex = ConnectionDefaults.magicBytesA.size
        // The length byte is clamped to 0 at the bottom and to the bytes after it at the top. An
        // odd length drops its last byte, because len / 2 truncates: a length of 5 gives 2 ints.
        val len = bytes[startIndex + 1].toInt()
            .coerceIn(0, maxOf(0, bytes.size - startIndex - 2))
        // Each pair is copied into the last two slots of this four-byte buffer. The first two
        // slots stay zero across the loop, and ByteConverter.bytesToInt reads the whole buffer
        // each time.
        val data = ByteArray(4)
        val cmdData = IntArray(len / 2)
        for (i in cmdData.indices) {
            // Pair i starts 2 * i bytes after the length byte's successor, so the pairs are read
            // in order with no gaps.
            System.arraycopy(bytes, startIndex + 2 + i * 2, data, 2, 2)
            cmdData[i] = ByteConverter.bytesToInt(data)
        }
        return cmdData
    }

    override fun encode(t: IntArray?): ByteArray {
        return byteArrayOf()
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
        packet[index++] = 0xB1.toByte()
        packet[index++] = 0x02
        packet[index++] = 0x52
        packet[index++] = 0x01
        packet[index] = CodecUtils.computeXorChecksum(packet)
        return packet
    }
}
