/*
 * open must run before receive. receive then loops on its calling thread, handing each datagram to
 * deliver, until a close makes socket.receive throw.
 */
package com.galbedex.rcsdk.transport

import com.galbedex.rcsdk.client.CommClient
import com.galbedex.rcsdk.util.Logger
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

/**
 * UDP socket bound to args[0] (0: any free port). Each read carries the sender as [ip, port];
 * sendData takes the destination the same way.
 */
class UDPComm : CommClient() {
    private var socket: DatagramSocket? = null

    override fun open(args: Array<out String>) {
        socket = DatagramSocket(args[0].toInt())
    }

    override fun receive() {
        val s = socket!!
        val buf = ByteArray(64 * 1024)
        val packet = DatagramPacket(buf, buf.size)
        while (true) {
            // receive shrinks packet.length to the last datagram's size, so it is reset, or later
            // datagrams would be cut short.
            packet.length = buf.size
            s.receive(packet)
            // A copy is passed on because buf is reused for the next datagram.
            deliver(arrayOf(packet.address.hostAddress ?: "", packet.port.toString()), buf.copyOf(packet.length))
        }
    }

    override fun close() {
        socket?.close()
    }

    override fun sendData(args: Array<String>?, data: ByteArray) {
        // Before open, or without a socket, data is dropped silently.
        val s = socket ?: return
        try {
            s.send(DatagramPacket(data, data.size, InetAddress.getByName(args!![0]), args[1].toInt()))
        } catch (e: Exception) {
            Logger.getDefault().error("UDP发送失败：$e")
        }
    }
}
