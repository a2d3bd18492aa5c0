/*
 * Manages local-socket links through the CommManager base, identified by a bind and a connect
 * address. Each link gets a new LocalSocketComm that takes no context, and sendData goes to the
 * existing comm for a key, doing nothing when there is none.
 */
package com.galbedex.rcsdk.commmanager

import android.content.Context
import com.galbedex.rcsdk.transport.LocalSocketComm

object LocalSocketCommManager : CommManager<LocalSocketKey, LocalSocketComm>() {

    fun createKey(bindAddress: String, connectAddress: String): LocalSocketKey {
        return LocalSocketKey(bindAddress, connectAddress)
    }

    override fun createComm(appContext: Context?): LocalSocketComm {

        return LocalSocketComm()
    }

    override fun sendData(commKey: LocalSocketKey, data: ByteArray) {
        // The first argument is always null here; only the USB manager passes a stream selector.
        getComm(commKey)?.sendData(null, data)
    }
    override val name: String get() {
        return "LocalSocketCommManager"
    }

    override fun toLookupArgs(commKey: LocalSocketKey): Array<String> {
        return arrayOf(commKey.bindAddress, commKey.connectAddress)
    }
}
