/*
 * Converts CoachMode to and from frames with command 0xB8. Payload byte 0 is an ASCII letter for
 * the mode ('P', 'M' or 'S'), and byte 1 is a switch code from 0x09 to 0x0C for SW1 to SW4. decode
 * maps any unrecognised letter or code to UNKNOWN. encode falls back to 'P' and 0x09, so an
 * UNKNOWN mode or switch goes out as PPM or SW1. getRequest sends the query 0x52, 0x01.
 */
package com.galbedex.rcsdk.codec2

import com.galbedex.rcsdk.async.CodecUtils
import com.galbedex.rcsdk.async.ConnectionDefaults
import com.galbedex.rcsdk.codec.MessageCodec
import com.galbedex.rcsdk.common.remotecontroller.CoachMode
import com.galbedex.rcsdk.common.remotecontroller.CoachModeValue
import com.galbedex.rcsdk.common.remotecontroller.CoachSwitch

class CoachModeCodec : MessageCodec<CoachMode> {
    override fun decode(bytes: ByteArray): CoachMode {
        val cmdData = CoachMode()
        val data = ByteArray(2)
        System.arraycopy(
            bytes,
            ConnectionDefaults.magicBytesA.size + 2,
            data,
            0,
            data.size
        )
        // The byte is read as its character code, so 0x53 becomes 'S' and gives STUDENT. Any other
        // letter or byte gives UNKNOWN.
        cmdData.coachModeValue = when (data[0].toInt().toChar()) {
            'P' -> {
                CoachModeValue.PPM
            }

            'M' -> {
                CoachModeValue.COACH
            }

            'S' -> {
                CoachModeValue.STUDENT
            }

            else -> {
                CoachModeValue.UNKNOWN
            }
        }
        // Values outside 0x09 to 0x0C give UNKNOWN, and so do bytes above 0x7F because they are
        // negative as signed values.
        cmdData.coachSwitch = when (data[1].toInt()) {
            0x09 -> {
                CoachSwitch.SW1
            }

            0x0A -> {
                CoachSwitch.SW2
            }

            0x0B -> {
                CoachSwitch.SW3
            }

            0x0C -> {
                CoachSwitch.SW4
            }

            else -> {
                CoachSwitch.UNKNOWN
            }
        }
        return cmdData
    }

    override fun encode(t: CoachMode?): ByteArray {
        if (t == null) {
            return byteArrayOf()
        }
        val coach = t.coachModeValue
        // Any mode other than STUDENT or COACH, PPM and UNKNOWN among them, is written as 'P'.
        val coachTypeByte = when (coach) {
            CoachModeValue.STUDENT -> {
                'S'.code
            }

            CoachModeValue.COACH -> {
                'M'.code
            }

            else -> {
                'P'.code
            }
        }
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
        packet[index++] = 0xB8.toByte()
        packet[index++] = 0x02
        // SW1 and UNKNOWN both fall to the else branch and are written as 0x09.
        val switchByte = when (t.coachSwitch) {
            CoachSwitch.SW2 -> {
                0x0A
            }

            CoachSwitch.SW3 -> {
                0x0B
            }

            CoachSwitch.SW4 -> {
                0x0C
            }

            else -> {
                0x09
            }
        }
        // The mode letter comes before the switch code, the same order decode reads them in.
        packet[index++] = coachTypeByte.toByte()
        packet[index++] = switchByte.toByte()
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
        packet[index++] = 0xB8.toByte()
        packet[index++] = 0x02
        packet[index++] = 0x52
        packet[index++] = 0x01
        packet[index] = CodecUtils.computeXorChecksum(packet)
        return packet
    }
}
