/*
 * Converts strings to and from framed text messages: the ConnectionDefaults.magicBytesA header, a
 * command byte, a one-byte payload length, the payload and a checksum byte. encode writes UTF-8
 * bytes under command 0xB5, and getRequest builds a fixed read frame under 0xB4. decode trusts the
 * length byte to slice out the payload and hands it to ByteConverter.decode, mapping a null result
 * to an empty string.
 */
package com.galbedex.rcsdk.codec2

import android.text.TextUtils
import com.galbedex.rcsdk.async.ByteConverter
import com.galbedex.rcsdk.async.CodecUtils
import com.galbedex.rcsdk.async.ConnectionDefaults
import com.galbedex.rcsdk.codec.MessageCodec
import java.lang.System.arraycopy

class TextCodec2 : MessageCodec<String> {
    override fun decode(bytes: ByteArray): String? {
        // header, command, length, data, checksum
        val offset = ConnectionDefaults.magicBytesA.size + 2
        // The length byte sits at offset minus one, so this check also guarantees it can be read.
        if (bytes.size < offset) return null
        // This is an unsigned read: the byte that encode writes for a 255-byte payload is -1 and
        // comes back here as 255.
        val len = bytes[ConnectionDefaults.magicBytesA.size + 1].toInt() and 0xFF
        // Only the payload has to fit; neither the command byte nor a trailing checksum is checked
        // here.
        if (len > bytes.size - offset) return null
        val data = ByteArray(len)
        arraycopy(bytes, offset, data, 0, len)
        return ByteConverter.decode(data) ?: ""
    }

    override fun encode(str: String?): ByteArray? {
        if (str == null) return ByteArray(0)
        if (TextUtils.isEmpty(str)) return ByteArray(0)

        // header, command, length, data, checksum
        val strData = str.toByteArray(Charsets.UTF_8)
        // The length field is one byte wide, so a longer payload cannot be framed.
        if (strData.size > 0xFF) return null
        val data = ByteArray(ConnectionDefaults.magicBytesA.size + 2 + 1 + strData.size)
        var index = 0
        arraycopy(ConnectionDefaults.magicBytesA, 0, data, index, ConnectionDefaults.magicBytesA.size)
        index += ConnectionDefaults.magicBytesA.size
        data[index++] = 0xB5.toByte()
        data[index++] = strData.size.toByte()
        arraycopy(strData, 0, data, index, strData.size)
        index += strData.size
        data[index] = CodecUtils.computeXorChecksum(data)

        return data
    }

    override fun getRequest(): ByteArray {
        // header, command, length 2, 'R', 0x01, checksum
        var index = 0
        val data = ByteArray(ConnectionDefaults.magicBytesA.size + 3 + 2)
        arraycopy(ConnectionDefaults.magicBytesA, 0, data, index, ConnectionDefaults.magicBytesA.size)
        index += ConnectionDefaults.magicBytesA.size
        data[index++] = 0xB4.toByte()
        data[index++] = 2
        data[index++] = 'R'.code.toByte()
        data[index++] = 0x01
        data[index] = CodecUtils.computeXorChecksum(data)
        return data
    }
}
