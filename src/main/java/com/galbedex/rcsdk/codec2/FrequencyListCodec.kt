/*
 * Decodes a list of frequency values from a frame led by ConnectionDefaults.magicBytesB, where the
 * length byte is followed by two bytes per entry. encode and getRequest both return empty arrays.
 */
package com.galbedex.rcsdk.codec2

import com.galbedex.rcsdk.async.ByteConverter
import com.galbedex.rcsdk.async.ConnectionDefaults
import com.galbedex.rcsdk.codec.MessageCodec

internal class FrequencyListCodec : MessageCodec<IntArray> {

    override fun decode(bytes: ByteArray): IntArray {
        val len = bytes[ConnectionDefaults.magicBytesB.size + 1]
        var offset = ConnectionDefaults.magicBytesB.size + 2

        val res = IntArray(minOf(len / 2, (bytes.size - offset) / 2).coerceAtLeast(0))
        for (i in res.indices) {
            val a: Byte = 0x0
            val b: Byte = 0x0
            val c = bytes[offset++]
            val d = bytes[offset++]
            // The two bytes are padded with two zero bytes into a four-byte int and then scaled
            // with integer division: a raw 16 gives 16 * 5 / 8 + 874 = 884.
            res[i] = (ByteConverter.bytesToInt(byteArrayOf(a, b, c, d)) * 5) / 8 + 874
        }
        return res
    }

    override fun encode(value: IntArray?): ByteArray {
        return ByteArray(0)
    }

    override fun getRequest(): ByteArray {
        return ByteArray(0)
    }
}
