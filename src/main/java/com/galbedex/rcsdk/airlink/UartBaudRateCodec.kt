/*
 * Sets and queries a UART baud rate in two wire formats selected by the global
 * SdkState.deviceType: an AT text command for H12Pro, and a CommandBuilder command for G12, G20,
 * G30, TC3 and G16. The constructor's deviceType Int only picks the SKY or RC command within the
 * second family. For other device types, encode and getRequest return empty arrays and decode
 * returns UNKNOWN, so results depend on global state at call time, not on the constructor argument
 * alone.
 */
package com.galbedex.rcsdk.airlink

import com.galbedex.rcsdk.async.CommandBuilder
import com.galbedex.rcsdk.async.SdkState
import com.galbedex.rcsdk.codec.MessageCodec
import com.galbedex.rcsdk.common.DeviceType
import com.galbedex.rcsdk.common.airlink.UartBaudRate
import org.json.JSONObject

/**
 * 设置/获取串口波特率
 */
@Deprecated("使用UartBaudRateConverter代替")
class UartBaudRateCodec(val deviceType: Int) : MessageCodec<UartBaudRate> {

    override fun encode(t: UartBaudRate?): ByteArray {
        // Any value other than the three listed, including null, UNKNOWN and B921600, falls back
        // to 921600.
        val baud = when (t) {
            UartBaudRate.B9600 -> 9600
            UartBaudRate.B57600 -> 57600
            UartBaudRate.B115200 -> 115200
            else -> 921600
        }
        when (SdkState.deviceType) {
            DeviceType.H12Pro -> {
                // For B57600 this gives "AT+UART -n1 -b57600 -d8 -p78 -s1" followed by CRLF; only
                // the -b value varies.
                return "AT+UART -n1 -b${baud} -d8 -p78 -s1\r\n".toByteArray()
            }

            DeviceType.G12, DeviceType.G20, DeviceType.G30, DeviceType.TC3, DeviceType.G16 -> {
                // 类型 1 使用天空端命令
                val request = if (deviceType == 1) {
                    "CMD_AIRLINK_SKY_SET_UART_BAUDRATE"
                } else {
                    "CMD_AIRLINK_RC_SET_UART_BAUDRATE"
                }
                // Arguments are "1" then the rate, for example "1", "115200"; any deviceType other
                // than 1 selects the RC command.
                return CommandBuilder.encode(request, "1", "${baud}")
            }

            else -> {
                return ByteArray(0)
            }
        }
    }

    override fun decode(bytes: ByteArray): UartBaudRate {
        var result = UartBaudRate.UNKNOWN
        when (SdkState.deviceType) {
            DeviceType.H12Pro -> {
                // The reply is trimmed and checked for both braces; text lacking either decodes to
                // UNKNOWN.
                val msg = String(bytes).trim()
                if (msg.contains("{") && msg.contains("}")) {
                    // Only the span from the first "{" to the last "}" is kept, so for OK
                    // {"BAUDRATE":9600} the parsed text is {"BAUDRATE":9600}.
                    val json = msg.substring(msg.indexOf("{"), msg.lastIndexOf("}") + 1)
                    // Malformed JSON or a non-integer BAUDRATE is swallowed here, leaving result
                    // UNKNOWN.
                    try {
                        val jsonObject = JSONObject(json)
                        // An object without BAUDRATE also leaves UNKNOWN.
                        if (jsonObject.has("BAUDRATE")) {
                            result = when (jsonObject.getInt("BAUDRATE")) {
                                9600 -> UartBaudRate.B9600
                                115200 -> UartBaudRate.B115200
                                57600 -> UartBaudRate.B57600
                                921600 -> UartBaudRate.B921600
                                else -> UartBaudRate.UNKNOWN
                            }
                        }
                    } catch (e: Exception) {
                        // do nothing
                    }
                }
            }

            DeviceType.G12, DeviceType.G20, DeviceType.G30, DeviceType.TC3, DeviceType.G16 -> {
                val command = CommandBuilder.parse(bytes)
                // Unlike the H12Pro branch, a non-numeric argument 1 throws NumberFormatException
                // here instead of yielding UNKNOWN.
                val baud = command.args()[1].toLong()
                // Rates outside the four supported values, such as 19200, map to UNKNOWN.
                result = when (baud) {
                    9600L -> UartBaudRate.B9600
                    115200L -> UartBaudRate.B115200
                    57600L -> UartBaudRate.B57600
                    921600L -> UartBaudRate.B921600
                    else -> UartBaudRate.UNKNOWN
                }
            }

            else -> {}
        }
        return result
    }

    override fun getRequest(): ByteArray {
        return when (SdkState.deviceType) {
            // H12Pro uses the AT query form, with -? in place of -b, and ignores the constructor's
            // deviceType.
            DeviceType.H12Pro -> {
                "AT+UART -n1 -?\r\n".toByteArray()
            }

            DeviceType.G12, DeviceType.G20, DeviceType.G30, DeviceType.TC3, DeviceType.G16 -> {
                val command = if (deviceType == 1) {
                    "CMD_AIRLINK_SKY_GET_UART_BAUDRATE"
                } else {
                    "CMD_AIRLINK_RC_GET_UART_BAUDRATE"
                }
                // The GET command carries the same leading "1" argument as the SET command.
                CommandBuilder.encode(command, "1")
            }

            else -> {
                ByteArray(0)
            }
        }
    }

}
