/*
 * Converts the H30UartBaudRate setting for two UARTs to and from framed packets. Each frame is the
 * ConnectionDefaults.magicBytesA header, a command byte, a length byte, the payload and a final
 * byte from CodecUtils.computeXorChecksum. encode writes a set frame (command 0xB2) holding one
 * baud-rate value per UART. getRequest writes a query frame (command 0xB1), and decode reads the
 * two payload bytes of the reply.
 */
package com.galbedex.rcsdk.airlink

import com.galbedex.rcsdk.async.CodecUtils
import com.galbedex.rcsdk.async.ConnectionDefaults
import com.galbedex.rcsdk.codec.MessageCodec
import com.galbedex.rcsdk.common.airlink.H30UartBaudRate
import com.galbedex.rcsdk.common.airlink.H30UartBaudRateValue

class H30UartBaudRateCodec : MessageCodec<H30UartBaudRate> {
    override fun decode(bytes: ByteArray): H30UartBaudRate {
        val cmdData = H30UartBaudRate()
        val data = ByteArray(2)
        val startIndex = ConnectionDefaults.magicBytesA.size + 2 // payload follows the header, command byte and length byte
        System.arraycopy(bytes, startIndex, data, 0, 2)
        // Payload bytes outside 0 to 9, including negative signed bytes, are skipped, so that port
        // keeps the default set by H30UartBaudRate(); a payload byte of 12 leaves uart0 unchanged.
        if (data[0] >= 0 && data[0] < 10) {
            cmdData.uart0 = H30UartBaudRateValue.find(data[0])
        }
        if (data[1] >= 0 && data[1] < 10) {
            cmdData.uart1 = H30UartBaudRateValue.find(data[1])
        }
        return cmdData
    }

    override fun encode(t: H30UartBaudRate?): ByteArray {
        var config = t
        // A null argument still produces a full frame, with both ports set to B57600.
        if (config == null) {
            config = H30UartBaudRate()
            config.uart0 = H30UartBaudRateValue.B57600
            config.uart1 = H30UartBaudRateValue.B57600
        }

        // The frame size is the header, command, length, two payload bytes and one checksum byte.
        val firstPacket =
            ByteArray(ConnectionDefaults.magicBytesA.size + 1 + 1 + 2 + 1)
        var index = 0
        System.arraycopy(
            ConnectionDefaults.magicBytesA, 0, firstPacket, index, ConnectionDefaults
                .magicBytesA.size
        )
        index += ConnectionDefaults.magicBytesA.size
        firstPacket[index++] = 0xB2.toByte()
        firstPacket[index++] = 0x02
        firstPacket[index++] = config.uart0.value.toByte()
        firstPacket[index++] = config.uart1.value.toByte()
        // The array goes to the checksum while its last slot still holds zero, so this write has
        // to come after all other bytes are in place.
        firstPacket[index] = CodecUtils.computeXorChecksum(firstPacket)
        return firstPacket
    }

    override fun getRequest(): ByteArray {
        val firstPacket =
            ByteArray(ConnectionDefaults.magicBytesA.size + 1 + 1 + 4 + 1)
        var index = 0
        System.arraycopy(
            ConnectionDefaults.magicBytesA, 0, firstPacket, index, ConnectionDefaults
                .magicBytesA.size
        )
        index += ConnectionDefaults.magicBytesA.size
        // This query uses command 0xB1 with a four-byte fixed payload, so its length byte is 0x04.
        firstPacket[index++] = 0xB1.toByte()
        firstPacket[index++] = 0x04
        firstPacket[index++] = 0x55
        firstPacket[index++] = 0x41
        firstPacket[index++] = 0x52
        firstPacket[index++] = 0x54
        firstPacket[index] = CodecUtils.computeXorChecksum(firstPacket)
        return firstPacket
    }
}
