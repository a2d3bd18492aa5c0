/*
 * Converts ButtonLockMode, which has eight key flags, to and from frames with command 0xB9. encode
 * always sends eight payload bytes, 0x01 for a true key and 0x00 for a false key. getRequest sends
 * the short query 0x52, 0x01. decode takes the reply's length byte, clamps it to the bytes
 * actually present, and fills in only as many keys as that length covers.
 */
package com.galbedex.rcsdk.codec2

import com.galbedex.rcsdk.async.CodecUtils
import com.galbedex.rcsdk.async.ConnectionDefaults
import com.galbedex.rcsdk.codec.MessageCodec
import com.galbedex.rcsdk.common.remotecontroller.ButtonLockMode

class ButtonLockModeCodec : MessageCodec<ButtonLockMode> {
    override fun decode(bytes: ByteArray): ButtonLockMode {
        val startIndex = ConnectionDefaults.magicBytesA.size
        // The length byte is signed, so a value above 0x7F turns negative and clamps to 0. A
        // claimed length larger than what follows the length byte is cut to that remaining count,
        // which includes any trailing checksum byte. For example, if 6 bytes follow and the length
        // byte says 8, the length becomes 6.
        val length = bytes[startIndex + 1].toInt()
            .coerceIn(0, maxOf(0, bytes.size - startIndex - 2))
        val data = ByteArray(length)
        System.arraycopy(bytes, startIndex + 2, data, 0, data.size)
        val mode = ButtonLockMode()
        // Keys past the received length keep the defaults from ButtonLockMode(). Any byte other
        // than 0x01 reads as false.
        if (data.size >= 1) {
            mode.key1 = data[0] == 0x01.toByte()
        }
        if (data.size >= 2) {
            mode.key2 = data[1] == 0x01.toByte()
        }
        if (data.size >= 3) {
            mode.key3 = data[2] == 0x01.toByte()
        }
        if (data.size >= 4) {
            mode.key4 = data[3] == 0x01.toByte()
        }
        if (data.size >= 5) {
            mode.key5 = data[4] == 0x01.toByte()
        }
        if (data.size >= 6) {
            mode.key6 = data[5] == 0x01.toByte()
        }
        if (data.size >= 7) {
            mode.key7 = data[6] == 0x01.toByte()
        }
        if (data.size >= 8) {
            mode.key8 = data[7] == 0x01.toByte()
        }
        return mode
    }

    override fun encode(t: ButtonLockMode?): ByteArray {
        if (t == null) return byteArrayOf()
        // The frame is the header, command, a length of 0x08, eight key bytes in key1 to key8
        // order, and one checksum byte.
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
        packet[index++] = 0xB9.toByte()
        packet[index++] = 0x08
        packet[index++] = (if (t.key1) 0x01 else 0x00).toByte()
        packet[index++] = (if (t.key2) 0x01 else 0x00).toByte()
        packet[index++] = (if (t.key3) 0x01 else 0x00).toByte()
        packet[index++] = (if (t.key4) 0x01 else 0x00).toByte()
        packet[index++] = (if (t.key5) 0x01 else 0x00).toByte()
        packet[index++] = (if (t.key6) 0x01 else 0x00).toByte()
        packet[index++] = (if (t.key7) 0x01 else 0x00).toByte()
        packet[index++] = (if (t.key8) 0x01 else 0x00).toByte()
        // The checksum goes in last, over an array whose final slot is still zero.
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
        packet[index++] = 0xB9.toByte()
        packet[index++] = 0x02
        packet[index++] = 0x52
        packet[index++] = 0x01
        packet[index] = CodecUtils.computeXorChecksum(packet)
        return packet
    }
}
