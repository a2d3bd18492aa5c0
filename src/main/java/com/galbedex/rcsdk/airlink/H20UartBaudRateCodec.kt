/*
 * Queries and sets the baud rate of one of two H20 serial ports with ^UART1SET or ^UART2SET AT
 * commands. The uartId fixed at construction picks the port: 0 selects UART1 and any other value
 * selects UART2, in getRequest, encode and decode alike. decode reads the fourth comma-separated
 * field of the reply and maps it with H20UartBaudRate.find. encode writes the chosen rate's enum
 * name into that same position.
 */
package com.galbedex.rcsdk.airlink

import com.galbedex.rcsdk.codec.MessageCodec
import com.galbedex.rcsdk.common.airlink.H20UartBaudRate
import com.galbedex.rcsdk.util.Logger

/**
 * H20 串口波特率 编码/解码器
 */
class H20UartBaudRateCodec(private val uartId: Int) : MessageCodec<H20UartBaudRate> {

    override fun decode(bytes: ByteArray): H20UartBaudRate {
        val str = String(bytes)
        Logger.getDefault().debug(str)
        // A reply carrying the other port's prefix fails this check and yields UNKNOWN.
        if (uartId == 0) {
            if (str.contains("^UART1SET:", true)) {
                try {
                    val valueStr = str.replace(" ", "").replace("^UART1SET:", "")
                    val splits = valueStr.split(",")
                    // Spaces are removed first, so in a reply a,b,c,rate,... index 3 holds the
                    // rate; fewer than four fields throws, is logged, and returns UNKNOWN.
                    return H20UartBaudRate.find(splits[3].trim())
                } catch (ex: Exception) {
                    Logger.getDefault().error("解析^UART1SET出错 $ex")
                }
            }
        } else {
            if (str.contains("^UART2SET:", true)) {
                try {
                    val valueStr = str.replace(" ", "").replace("^UART2SET:", "")
                    val splits = valueStr.split(",")
                    return H20UartBaudRate.find(splits[3].trim())
                } catch (ex: Exception) {
                    Logger.getDefault().error("解析^UART1SET出错 $ex")
                }
            }
        }
        return H20UartBaudRate.UNKNOWN
    }

    override fun encode(t: H20UartBaudRate?): ByteArray {
        // A null argument is sent as B115200 rather than rejected.
        val baudRate = t ?: H20UartBaudRate.B115200
        val builder = StringBuilder()
        if(uartId == 0){
            // The set command carries seven quoted fields: address, two port numbers, the rate
            // name, then "8", "1" and "N". Only the port numbers differ between the two UARTs.
            builder.append("AT^UART1SET=")
                .append("\"192.168.144.100\"")
                .append(",")
                .append("\"14551\"")
                .append(",")
                .append("\"14551\"")
                .append(",")
                .append("\"${baudRate.name}\"")
                .append(",")
                .append("\"8\"")
                .append(",")
                .append("\"1\"")
                .append(",")
                .append("\"N\"")
                .append("\r\n")
        } else{
            builder.append("AT^UART2SET=")
                .append("\"192.168.144.100\"")
                .append(",")
                .append("\"14550\"")
                .append(",")
                .append("\"14550\"")
                .append(",")
                .append("\"${baudRate.name}\"")
                .append(",")
                .append("\"8\"")
                .append(",")
                .append("\"1\"")
                .append(",")
                .append("\"N\"")
                .append("\r\n")
        }
        val cmd = builder.toString()
        return cmd.toByteArray()
    }

    override fun getRequest(): ByteArray {
        return if(uartId == 0){
            "AT^UART1SET?\r\n".toByteArray()
        } else {
            "AT^UART2SET?\r\n".toByteArray()
        }
    }
}
