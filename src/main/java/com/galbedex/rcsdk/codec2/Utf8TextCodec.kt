/*
 * Decodes UTF-8 text from frames led by ConnectionDefaults.magicBytesA. getRequest builds a fixed
 * query frame with command byte 0xA1, and encode returns an empty array.
 */
package com.galbedex.rcsdk.codec2

import com.galbedex.rcsdk.async.CodecUtils
import com.galbedex.rcsdk.async.ConnectionDefaults
import com.galbedex.rcsdk.codec.MessageCodec

internal class Utf8TextCodec : MessageCodec<String> {
    override fun decode(bytes: ByteArray): String {
        // The length byte also counts two bytes that come before the text. For example, a length
        // of 7 means 5 text bytes, read from four bytes past the magic bytes.
        val len = bytes[ConnectionDefaults.magicBytesA.size + 1] - 2
        // The check requires at least one text byte that fits after the magic, command, length and
        // two skipped bytes. Any other length returns "".
        if (len <= 0 || len > bytes.size - ConnectionDefaults.magicBytesA.size - 2 - 2) {
            return ""
        }
        val ba = ByteArray(len)
        System.arraycopy(bytes, ConnectionDefaults.magicBytesA.size + 2 + 2, ba, 0, len)
        val charset = charset("utf-8")
        return String(ba, charset)
    }

    override fun encode(value: String?): ByteArray {
        return ByteArray(0)
    }

    override fun getRequest(): ByteArray {
        val data = ByteArray(ConnectionDefaults.magicBytesA.size + 5)
        System.arraycopy(ConnectionDefaults.magicBytesA, 0, data, 0, ConnectionDefaults.magicBytesA.size)
        var p = ConnectionDefaults.magicBytesA.size
        data[p++] = 0xA1.toByte()
        data[p++] = 0x02
        data[p++] = 0x52
        data[p++] = 0x01
        data[p++] = CodecUtils.computeXorChecksum(data)
        return data
    }
}
