/*
 * Carries a text value in frames led by ConnectionDefaults.magicBytesA with command byte 0xAF.
 * encode always sends a fixed 200-byte body, zero-padded, and decode returns the text between the
 * first and last '|' of the body that the length byte describes. getRequest builds a fixed query
 * frame.
 */
package com.galbedex.rcsdk.codec2

import android.text.TextUtils
import com.galbedex.rcsdk.async.ByteConverter
import com.galbedex.rcsdk.async.CodecUtils
import com.galbedex.rcsdk.async.ConnectionDefaults
import com.galbedex.rcsdk.codec.MessageCodec

internal class TextCodec : MessageCodec<String> {
    override fun decode(bytes: ByteArray): String {
        val len = ByteConverter.byteToInt(bytes[ConnectionDefaults.magicBytesA.size + 1])
        // The length must be at least 1 and must fit in the bytes after the magic, command and
        // length bytes.
        if (len <= 0 || len > bytes.size - ConnectionDefaults.magicBytesA.size - 2) {
            return ""
        }
        val ba = ByteArray(len)
        System.arraycopy(bytes, ConnectionDefaults.magicBytesA.size + 2, ba, 0, len)
        val str = String(ba)
        // the payload is wrapped in '|' delimiters
        val start = str.indexOf("|")
        val end = str.lastIndexOf("|")

        // A string with no '|' gives -1 for both indices and returns "". A single '|' gives start
        // equal to end, so substring returns "".
        if (start < 0 || end <= 0) {
            return ""
        }
        // For example, a body of "|abc|" gives start 0 and end 4, which returns "abc".
        return str.substring(start + 1, end)
    }

    override fun encode(value: String?): ByteArray {
        if (value == null) {
            return ByteArray(0)
        }
        if (TextUtils.isEmpty(value)) {
            return ByteArray(0)
        }
        val newStr = "|$value|"
        val data = newStr.toByteArray()
        val bytes =
            ByteArray(ConnectionDefaults.magicBytesA.size + 3 + 200)
        System.arraycopy(ConnectionDefaults.magicBytesA, 0, bytes, 0, ConnectionDefaults.magicBytesA.size)
        bytes[ConnectionDefaults.magicBytesA.size] = 0xAF.toByte()
        bytes[ConnectionDefaults.magicBytesA.size + 1] = 0xC8.toByte()
        // Text longer than the 200-byte body is cut to fit, and the closing '|' is kept as the
        // body's last byte.
        val len = Math.min(data.size, 200)
        // "hi" becomes the four bytes "|hi|", and the rest of the body stays zero. A 250-byte
        // input copies only its first 200 bytes.
        System.arraycopy(data, 0, bytes, ConnectionDefaults.magicBytesA.size + 2, len)
        bytes[ConnectionDefaults.magicBytesA.size + 1 + len] = '|'.code.toByte()
        // The checksum goes in the last byte, after the zero padding.
        bytes[bytes.size - 1] = CodecUtils.computeXorChecksum(bytes)
        return bytes
    }

    override fun getRequest(): ByteArray {
        val data = ByteArray(ConnectionDefaults.magicBytesA.size + 5)
        System.arraycopy(ConnectionDefaults.magicBytesA, 0, data, 0, ConnectionDefaults.magicBytesA.size)
        var p = ConnectionDefaults.magicBytesA.size
        data[p++] = 0xAF.toByte()
        data[p++] = 0x02
        data[p++] = 0x52
        data[p++] = 0x01
        data[p++] = CodecUtils.computeXorChecksum(data)
        return data
    }
}
