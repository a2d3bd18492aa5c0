/*
 * Maps a Boolean to frames with command 0xC4. encode sends payload 0x57 followed by 0x01 for true
 * or 0x00 for false. getRequest sends 0x52, 0x01, and decode reads the first payload byte of the
 * reply.
 */
package com.galbedex.rcsdk.codec2

import com.galbedex.rcsdk.async.CodecUtils
import com.galbedex.rcsdk.async.ConnectionDefaults
import com.galbedex.rcsdk.codec.MessageCodec

class BooleanCodec : MessageCodec<Boolean> {
    override fun decode(bytes: ByteArray): Boolean {
        val data = ByteArray(2)
        // The length argument reduces to 2, so the copy takes the two bytes after the command and
        // length bytes; a reply shorter than that throws.
        System.arraycopy(
            bytes,
            ConnectionDefaults.magicBytesA.size + 2,
            data,
            0,
            ConnectionDefaults.magicBytesA.size + 2 - ConnectionDefaults.magicBytesA.size
        )
        // Only 0x01 counts as true; any other byte, including 0x02, gives false.
        return data[0].toInt() == 0x01
    }

    override fun encode(t: Boolean?): ByteArray {
        // A null argument produces no frame at all.
        if (t == null) return byteArrayOf()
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
        packet[index++] = 0x57
        packet[index++] = (if (t) 0x01 else 0x00).toByte()
        // The checksum is computed while the last slot is still zero, so it is written after every
        // other byte.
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
