/*
 * Reads and sets one UART's baud rate through the getUartBaudrate and setUartBaudrate
 * CommandBuilder commands, with the constructor's uartId as the first argument. It never consults
 * the device type.
 */
package com.galbedex.rcsdk.airlink

import com.galbedex.rcsdk.async.CommandBuilder
import com.galbedex.rcsdk.codec.MessageCodec
import com.galbedex.rcsdk.common.airlink.UartBaudRate

/**
 * Uart波特率编码/解码器
 */
class UartBaudRateCommandCodec(private val uartId: Int) : MessageCodec<UartBaudRate> {

    override fun decode(bytes: ByteArray): UartBaudRate {
        var uartBaudRate: UartBaudRate = UartBaudRate.UNKNOWN
        // The trimmed reply must be a bare number: "115200" gives B115200, while non-numeric text
        // or an unlisted rate such as 38400 gives UNKNOWN.
        val response = String(bytes).trim()
        try {
            val value = response.toInt()
            if (value == 9600) {
                uartBaudRate = UartBaudRate.B9600
            } else if (value == 57600) {
                uartBaudRate = UartBaudRate.B57600
            } else if (value == 115200) {
                uartBaudRate = UartBaudRate.B115200
            } else if (value == 921600) {
                uartBaudRate = UartBaudRate.B921600
            }
        } catch (ignored: Exception) {
        }
        return uartBaudRate
    }

    override fun getRequest(): ByteArray {
        return CommandBuilder.encode("getUartBaudrate", uartId.toString())
    }

    override fun encode(t: UartBaudRate?): ByteArray {
        // Null, UNKNOWN and B921600 all map to 921600.
        val value =
            when (t) {
                UartBaudRate.B9600 -> 9600
                UartBaudRate.B57600 -> 57600
                UartBaudRate.B115200 -> 115200
                else -> 921600
            }
        return CommandBuilder.encode("setUartBaudrate", uartId.toString(), value.toString())
    }
}
