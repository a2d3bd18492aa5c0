/*
 * Reads a two-part version string from a framed reply and builds the read request under command
 * 0xA1. Encoding is not supported, so encode returns an empty array for every input.
 */
package com.galbedex.rcsdk.codec2

import com.galbedex.rcsdk.async.CodecUtils
import com.galbedex.rcsdk.async.ConnectionDefaults
import com.galbedex.rcsdk.codec.MessageCodec
import java.lang.System.arraycopy

class VersionCodec : MessageCodec<String> {
    override fun decode(bytes: ByteArray): String? {
        // two version bytes follow the header and command
        val data = ByteArray(2)
        arraycopy(bytes, ConnectionDefaults.magicBytesA.size + 2, data, 0, 2)
        // Each byte is converted as a signed value, so bytes 1 and 12 give "1.12" while 0x80
        // prints as -128.
        return "${data[0].toInt()}.${data[1].toInt()}"
    }

    override fun encode(str: String?): ByteArray? {
        return ByteArray(0)
    }

    override fun getRequest(): ByteArray {
        // header, command, length 2, 'R', 0x01, checksum
        var index = 0
        val data = ByteArray(ConnectionDefaults.magicBytesA.size + 3 + 2)
        arraycopy(ConnectionDefaults.magicBytesA, 0, data, index, ConnectionDefaults.magicBytesA.size)
        index += ConnectionDefaults.magicBytesA.size
        data[index++] = 0xA1.toByte()
        data[index++] = 2
        data[index++] = 'R'.code.toByte()
        data[index++] = 0x01
        data[index] = CodecUtils.computeXorChecksum(data)
        return data
    }


}
