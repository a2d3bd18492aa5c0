/*
 * Singleton for UDPComm links. The lookup arguments carry only bindPort, so the remote address
 * plays no part in them, and each send passes the key's remote IP and port as the destination
 * arguments.
 */
package com.galbedex.rcsdk.commmanager

import android.content.Context

object UDPCommManager : CommManager<UDPCommKey, com.galbedex.rcsdk.transport.UDPComm>() {

    override val name: String
        get() = "UDPCommManager"

    override fun createComm(appContext: Context?) = com.galbedex.rcsdk.transport.UDPComm()

    fun createKey(
        bindPort: Int,
        remoteIp: String,
        remotePort: Int,
        filterReadDataIp: Boolean = true,
        filterReadDataPort: Boolean = false,
    ) = UDPCommKey(bindPort, remoteIp, remotePort, filterReadDataIp, filterReadDataPort)

    override fun sendData(commKey: UDPCommKey, data: ByteArray) {
        // Nothing is sent when getComm finds no link.
        getComm(commKey)?.sendData(arrayOf(commKey.remoteIp, commKey.remotePort.toString()), data)
    }

    override fun toLookupArgs(commKey: UDPCommKey): Array<String> {
        return arrayOf(commKey.bindPort.toString())
    }
}
