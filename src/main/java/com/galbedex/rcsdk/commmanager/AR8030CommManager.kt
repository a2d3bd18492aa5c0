/*
 * Binds the shared connection manager to AR8030Comm connections keyed by slot and port. Both
 * numbers become the string lookup arguments for connecting, and recreation waits one second after
 * a failure or a disconnect.
 */
package com.galbedex.rcsdk.commmanager

import android.content.Context
import com.galbedex.rcsdk.comm.AR8030Comm

object AR8030CommManager : CommManager<SlotPortKey, AR8030Comm>() {
    override val name: String
        get() = "AR8030CommManager"

    override fun toLookupArgs(commKey: SlotPortKey): Array<String> {
        return arrayOf(commKey?.slot.toString(), commKey?.port.toString())
    }

    fun newKey(slot: Int, port: Int): SlotPortKey {
        return SlotPortKey(slot, port)
    }

    override fun createComm(appContext: Context?): AR8030Comm {
        return AR8030Comm()
    }

    override fun failRetryDelay(): Long = 1000

    override fun disconnectRetryDelay(): Long = 1000

    override fun sendData(commKey: SlotPortKey, data: ByteArray) {
        // Data goes through whatever connection is registered for this key; if none is registered,
        // nothing is sent.
        getComm(commKey)?.sendData(null, data)
    }
}
