package com.galbedex.rcsdk.comm

import com.galbedex.rcsdk.async.ConnectionDefaults
import com.galbedex.rcsdk.internal.product.ar8030.AR8030HelperSocketClient
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * Data port of the AR8030 link, reached through the AR8030 helper's local socket (the port that
 * AR8030HelperSocketClient uses). args are slot and port: the comm asks the helper with the line
 * {"cmd":"socket_open","slot":S,"port":P}; after a {"code":0,...} line the connection carries that
 * port's raw bytes both ways.
 */
class AR8030Comm : TCPComm() {
    override fun open(args: Array<out String>) {
        val helperPort = ConnectionDefaults.sdkConfig()?.ar8030HelperSocketPort ?: AR8030HelperSocketClient.DEFAULT_PORT
        connectTo(InetSocketAddress(InetAddress.getLoopbackAddress(), helperPort))
        val s = socket!!
        val request = JSONObject().put("cmd", "socket_open").put("slot", args[0].toInt()).put("port", args[1].toInt())
        s.getOutputStream().write((request.toString() + "\n").toByteArray())
        // The reply line is read byte by byte so that no data after it is taken.
        val line = ByteArrayOutputStream()
        val input = s.getInputStream()
        while (true) {
            val b = input.read()
            if (b < 0) throw IOException("AR8030 helper closed")
            if (b == '\n'.code) break
            line.write(b)
        }
        val reply = JSONObject(line.toString())
        if (reply.optInt("code", -1) != 0) throw IOException("AR8030 socket_open: " + reply.optString("msg"))
    }
}
