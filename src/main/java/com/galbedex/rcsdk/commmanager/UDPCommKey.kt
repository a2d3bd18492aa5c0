/*
 * Identifies a UDP socket by its bound port and chooses which reply sources are accepted.
 */
package com.galbedex.rcsdk.commmanager

import java.util.UUID

/**
 * 当bindPort==0时，就不提供复用了
 */
class UDPCommKey(
    val bindPort: Int,
    val remoteIp: String,
    val remotePort: Int,
    val filterReadDataIp: Boolean = true,
    val filterReadDataPort: Boolean = false,
) : CommKey {

    /**
     * Set once at construction. A port-0 key gets a random UUID, so no two such keys share a
     * string, while any other port maps to its number whatever the remote address.
     */
    private val key: String = if (bindPort == 0) "UDP-${UUID.randomUUID()}" else bindPort.toString()

    override fun toKeyString(): String {
        return key
    }

    /**
     * With the default flags the filter is the remote IP. Both flags give "ip:port", only the port
     * flag gives the port, and neither gives null.
     */
    override val subKey: String? get() {
        if (filterReadDataIp && filterReadDataPort) {
            return "$remoteIp:$remotePort"
        }
        if (filterReadDataIp) {
            return remoteIp
        }
        if (filterReadDataPort) {
            return remotePort.toString()
        }
        return null
    }

    override fun toString(): String {
        return "UDPKey(bindPort=$bindPort, remoteIp='$remoteIp', remotePort=$remotePort)"
    }
}
