package com.galbedex.rcsdk.comm

import com.galbedex.rcsdk.client.CommClient
import com.galbedex.rcsdk.util.Logger
import java.net.InetSocketAddress
import java.net.Socket

/**
 * TCP client; args are host, port and the two ping flags of TCPCommKey (the flags are not used
 * here: LinkMonitor does the pinging).
 */
open class TCPComm : CommClient() {
    protected var socket: Socket? = null

    override fun open(args: Array<out String>) {
        connectTo(InetSocketAddress(args[0], args[1].toInt()))
    }

    protected fun connectTo(address: InetSocketAddress) {
        val s = Socket()
        socket = s
        s.connect(address, CONNECT_TIMEOUT_MS)
        s.tcpNoDelay = true
    }

    override fun receive() {
        readStream(socket!!.getInputStream(), null)
    }

    override fun close() {
        socket?.close()
    }

    override fun sendData(args: Array<String>?, data: ByteArray) {
        try {
            socket?.getOutputStream()?.write(data)
        } catch (e: Exception) {
            Logger.getDefault().error("TCP发送失败：$e")
        }
    }

    companion object {
        const val CONNECT_TIMEOUT_MS = 3000
    }
}
