/*
 * Identifies a TCP link by server IP and port alone. The ping flags stay out of the key string,
 * and subKey is always null.
 */
package com.galbedex.rcsdk.commmanager

/**
 * TCP连接端口信息
 */
class TCPCommKey(val serverIp: String, val serverPort: Int, val isPing: Boolean, val connectInAfterPing: Boolean) : CommKey {

    override fun toKeyString(): String {
        return "$serverIp:$serverPort"
    }

    override val subKey: String? get() {
        return null
    }
}
