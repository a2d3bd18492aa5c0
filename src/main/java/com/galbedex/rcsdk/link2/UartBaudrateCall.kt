/*
 * Handles the get and set UART baud rate commands on AIRLINK_SKY. send parses the outgoing frame
 * and remembers its command name, and onReceive acts only on replies with that same name, so send
 * must come first. A get delivers the first argument as text. A set delivers [1] and completes on
 * 1, or delivers [0] and fails on any other value.
 */
package com.galbedex.rcsdk.link2

import com.galbedex.rcsdk.async.CommandBuilder
import com.galbedex.rcsdk.async.SdkState
import com.galbedex.rcsdk.common.error.SkyException

internal class UartBaudrateCall : BaseKeyCall() {
    // 最近一次发送的命令名，用于匹配应答
    private var commandName: String = ""
    override val linkTypes: Array<LinkType>
        get() = arrayOf(LinkType.AIRLINK_SKY)

    override fun onReceive(linkType: LinkType, receiveData: ByteArray, size: Int) {
        try {
            val command = CommandBuilder.parse(receiveData)
            // A matching name other than the two handled below is neither delivered nor completed.
            if (command.cmd() == commandName) {
                if (commandName == "getUartBaudrate") {
                    // 返回的波特率以字符串字节回调给调用者
                    val data = command.args()[0].toString()
                    val byteArray = data.toByteArray()
                    deliver(byteArray)
                    complete()
                } else if (commandName == "setUartBaudrate") {
                    // A non-integer argument throws here and is reported through onError, with an
                    // empty message if the exception has none.
                    val cmdData = command.args()[0].toInt()
                    if (cmdData == 1) {
                        deliver(byteArrayOf(1))
                        complete()
                    } else {
                        deliver(byteArrayOf(0))
                        onError(SkyException(0, "ERROR"))
                    }
                }
            }
        } catch (error: Exception) {
            // 出错时通过错误回调通知
            onError(SkyException(0, error.message.orEmpty()))
        }
    }

    /**
     * There is no try here, so a parse failure in send reaches the caller instead of onError.
     */
    override fun send(data: ByteArray) {
        val command = CommandBuilder.parse(data)
        commandName = command.cmd()
        SdkState.activeLink?.sendData(linkTypes[0], data)
    }
}
