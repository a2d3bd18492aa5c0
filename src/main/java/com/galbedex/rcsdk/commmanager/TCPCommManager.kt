/*
 * Singleton that creates TCPComm links, ignoring the context, and sends through the link found for
 * a key. If getComm returns null, the data is not sent.
 */
package com.galbedex.rcsdk.commmanager

import android.content.Context
import com.galbedex.rcsdk.comm.TCPComm

object TCPCommManager : CommManager<TCPCommKey, TCPComm>() {

    override val name: String
        get() = "TCPCommManager"

    override fun createComm(appContext: Context?) = TCPComm()

    fun createKey(serverIp: String, serverPort: Int, ping: Boolean = false, connectInAfterPing: Boolean = false) = TCPCommKey(serverIp, serverPort, ping, connectInAfterPing)

    override fun sendData(commKey: TCPCommKey, data: ByteArray) {
        getComm(commKey)?.sendData(null, data)
    }

    override fun toLookupArgs(commKey: TCPCommKey): Array<String> {
        // Flags become "1" or "0", so a key for port 80 with ping on gives [serverIp, "80", "1",
        // "0"].
        return arrayOf(commKey.serverIp, commKey.serverPort.toString(), if (commKey.isPing) "1" else "0", if (commKey.connectInAfterPing) "1" else "0")
    }
}
