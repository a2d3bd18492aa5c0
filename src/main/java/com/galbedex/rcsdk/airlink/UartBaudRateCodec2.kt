/*
 * Reads and sets a UART baud rate, choosing the wire format on each call from the global
 * SdkState.deviceType. The device type must therefore match both when the request is sent and when
 * the reply is decoded. H12Pro uses "AT+UART" text commands and a JSON reply. The G12, G20, G30,
 * G16 and TC3 group uses CommandBuilder commands: linkType 1 selects the SKY variant and any other
 * value the RC variant. Every other device type gets empty requests and commands and decodes to
 * UNKNOWN. uartId is passed as the port number in every command, and only 9600, 57600, 115200 and
 * 921600 are recognised.
 */
package com.galbedex.rcsdk.airlink

import com.galbedex.rcsdk.async.CommandBuilder
import com.galbedex.rcsdk.async.SdkState
import com.galbedex.rcsdk.codec.MessageCodec
import com.galbedex.rcsdk.common.DeviceType
import com.galbedex.rcsdk.common.airlink.UartBaudRate
import org.json.JSONObject

/**
 * Uart波特率编码/解码器
 */
class UartBaudRateCodec2(val linkType: Int, val uartId: Int) :
    MessageCodec<UartBaudRate> {

    override fun decode(bytes: ByteArray): UartBaudRate {
        var uartBaudRate: UartBaudRate = UartBaudRate.UNKNOWN
        val deviceType: DeviceType = SdkState.deviceType
        when (deviceType) {
            DeviceType.H12Pro -> {
                val response = String(bytes).trim()
                if(response.contains("{") && response.contains("}")){
                    // The JSON is cut from the first "{" to the last "}", so any text before or
                    // after it is ignored.
                    val json = response.substring(response.indexOf("{"),response.lastIndexOf("}")+1)
                    try {
                        val jsonObject = JSONObject(json)
                        // For example {"BAUDRATE":57600} gives B57600. A missing key, malformed
                        // JSON or an unlisted rate leaves UNKNOWN, and parse errors are swallowed.
                        if(jsonObject.has("BAUDRATE")){
                            val boundRate = jsonObject.getInt("BAUDRATE")
                            when(boundRate){
                                9600->{
                                    uartBaudRate = UartBaudRate.B9600
                                }
                                57600->{
                                    uartBaudRate = UartBaudRate.B57600
                                }
                                115200->{
                                    uartBaudRate = UartBaudRate.B115200
                                }
                                921600->{
                                    uartBaudRate = UartBaudRate.B921600
                                }
                            }
                        }
                    } catch (_: Exception) {
                    }
                }

            }

            DeviceType.G12, DeviceType.G20, DeviceType.G30, DeviceType.TC3,DeviceType.G16 -> {
                // The rate is the second parsed argument. An unlisted value leaves UNKNOWN, but a
                // missing or non-numeric argument throws out of decode because this branch has no
                // catch.
                val value = CommandBuilder.parse(bytes).args()[1].toLong()
                if (value == 9600L) {
                    uartBaudRate = UartBaudRate.B9600
                }
                if (value == 57600L) {
                    uartBaudRate = UartBaudRate.B57600
                }
                if (value == 115200L) {
                    uartBaudRate = UartBaudRate.B115200
                }
                if (value == 921600L) {
                    uartBaudRate = UartBaudRate.B921600
                }
            }
            else->{}
        }
        return uartBaudRate
    }

    override fun encode(t: UartBaudRate?): ByteArray {
        val deviceType: DeviceType = SdkState.deviceType
        return when (deviceType) {

            DeviceType.H12Pro -> {
                // Starting at 921600 means B921600, UNKNOWN and null all send 921600.
                var boundRate = 921600
                when(t){
                    UartBaudRate.B9600 -> {
                        boundRate = 9600
                    }
                    UartBaudRate.B57600 -> {
                        boundRate = 57600
                    }
                    UartBaudRate.B115200 -> {
                        boundRate = 115200
                    }
                    else ->{}
                }
                // For uartId 1 and B57600, this builds "AT+UART -n1 -b57600 -d8 -p78 -s1" followed
                // by CRLF.
                val command = "AT+UART -n$uartId -b$boundRate -d8 -p78 -s1\r\n"
                command.toByteArray(charset = Charsets.UTF_8)
            }
            DeviceType.G12, DeviceType.G20, DeviceType.G30, DeviceType.TC3,DeviceType.G16 -> {
                // Same default as the H12Pro branch: anything other than the three lower rates
                // sends 921600.
                var boundRate = 921600
                when(t){
                    UartBaudRate.B9600 -> {
                        boundRate = 9600
                    }
                    UartBaudRate.B57600 -> {
                        boundRate = 57600
                    }
                    UartBaudRate.B115200 -> {
                        boundRate = 115200
                    }
                    else ->{}
                }
                if (linkType == 1) {
                    CommandBuilder.encode("CMD_AIRLINK_SKY_SET_UART_BAUDRATE", uartId.toString(), boundRate.toString())
                } else {
                    CommandBuilder.encode("CMD_AIRLINK_RC_SET_UART_BAUDRATE", uartId.toString(), boundRate.toString())
                }

            }
            else->{
                byteArrayOf()
            }
        }
    }

    override fun getRequest(): ByteArray {
        val deviceType: DeviceType = SdkState.deviceType
        return when (deviceType) {
            DeviceType.H12Pro -> {
                // The H12Pro query names only the port; its reply is expected to carry the JSON
                // that decode's H12Pro branch reads.
                val command = ("AT+UART -n$uartId -?\r\n")
                command.toByteArray(charset = Charsets.UTF_8)
            }
            DeviceType.G12, DeviceType.G20, DeviceType.G30, DeviceType.TC3,DeviceType.G16 -> {
                if (linkType == 1) {
                    CommandBuilder.encode("CMD_AIRLINK_SKY_GET_UART_BAUDRATE", uartId.toString())
                } else {
                    CommandBuilder.encode("CMD_AIRLINK_RC_GET_UART_BAUDRATE", uartId.toString())
                }
            }
            else->{
                byteArrayOf()
            }
        }
    }
}
