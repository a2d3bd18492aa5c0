/*
 * Converts ControlMode to and from frames with command 0xA9. The two payload bytes act as a pair
 * of flags: (01,00) is USA, (00,01) is JP, (00,00) is USA_R and (01,01) is JP_R. decode checks the
 * command byte first and returns UNKNOWN for any other frame or pair. encode returns an empty
 * array for null or UNKNOWN.
 */
package com.galbedex.rcsdk.codec2

import com.galbedex.rcsdk.async.CodecUtils
import com.galbedex.rcsdk.async.ConnectionDefaults
import com.galbedex.rcsdk.codec.MessageCodec
import com.galbedex.rcsdk.common.remotecontroller.ControlMode

class ControlModeCodec : MessageCodec<ControlMode> {
    override fun decode(bytes: ByteArray): ControlMode {
        // Only a frame whose command byte is 0xA9 is parsed. Any other frame skips straight to
        // UNKNOWN without its payload being read.
        if (bytes[ConnectionDefaults.magicBytesA.size] == 0xA9.toByte()) {
            val data = ByteArray(2)
            System.arraycopy(bytes, ConnectionDefaults.magicBytesA.size + 2, data, 0, 2)
            return if (data[0].toInt() == 0x01 && data[1].toInt() == 0x00) {
                ControlMode.USA
            } else if (data[0].toInt() == 0x00 && data[1].toInt() == 0x01) {
                ControlMode.JP
            } else if (data[0].toInt() == 0x00 && data[1].toInt() == 0x00) {
                ControlMode.USA_R
            } else if (data[0].toInt() == 0x01 && data[1].toInt() == 0x01) {
                ControlMode.JP_R
            } else {
                ControlMode.UNKNOWN
            }
        }
        return ControlMode.UNKNOWN
    }

    override fun encode(t: ControlMode?): ByteArray {
        if (t == null) return byteArrayOf()
        // UNKNOWN has no byte pair in the table, so it produces no frame, the same as null.
        if (t == ControlMode.UNKNOWN) return byteArrayOf()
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
        packet[index++] = 0xA9.toByte()
        packet[index++] = 0x02
        // The pair starts as USA's (01,00), and each branch changes only the bytes that differ.
        // For example, JP_R keeps data0 at 0x01 and sets data1 to 0x01.
        var data0 = 0x01
        var data1 = 0x00
        when (t) {
            ControlMode.USA -> {}
            ControlMode.JP -> {
                data0 = 0x00
                data1 = 0x01
            }

            ControlMode.JP_R -> {
                data1 = 0x01
            }

            else -> {
                // Any remaining mode, such as USA_R, ends up as (0x00, 0x00).
                data0 = 0x00
            }
        }
        packet[index++] = data0.toByte()
        packet[index++] = data1.toByte()
        // The checksum comes last, after both payload bytes are written.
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
        packet[index++] = 0xA9.toByte()
        packet[index++] = 0x02
        packet[index++] = 0x52
        packet[index++] = 0x01
        packet[index] = CodecUtils.computeXorChecksum(packet)
        return packet
    }
}
