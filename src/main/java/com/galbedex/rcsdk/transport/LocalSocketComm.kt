package com.galbedex.rcsdk.transport

import android.net.LocalSocket
import android.net.LocalSocketAddress
import com.galbedex.rcsdk.client.CommClient
import com.galbedex.rcsdk.util.Logger

/**
 * Datagram socket in Android's local (abstract) namespace: bound to args[0] and, when args[1] is not
 * empty, connected to that peer, which sendData writes to. A bind-only socket just receives.
 */
class LocalSocketComm : CommClient() {
    private var socket: LocalSocket? = null

    override fun open(args: Array<out String>) {
        val s = LocalSocket(LocalSocket.SOCKET_DGRAM)
        socket = s
        s.bind(LocalSocketAddress(args[0]))
        if (args.size > 1 && args[1].isNotEmpty()) {
            s.connect(LocalSocketAddress(args[1]))
        }
    }

    override fun receive() {
        readStream(socket!!.inputStream, null)
    }

    override fun close() {
        socket?.close()
    }

    override fun sendData(args: Array<String>?, data: ByteArray) {
        try {
            socket?.outputStream?.write(data)
        } catch (e: Exception) {
            Logger.getDefault().error("LocalSocket发送失败：$e")
        }
    }
}
