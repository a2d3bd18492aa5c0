/*
 * Manages serial-port links through the CommManager base, keyed by device path and baud rate.
 * Sending looks up the existing SerialPortComm for a key and does nothing if none is found.
 */
package com.galbedex.rcsdk.commmanager

import android.content.Context
import com.galbedex.rcsdk.comm.SerialPortComm

object SerialPortCommManager : CommManager<SerialPortKey, SerialPortComm>() {
    override fun createComm(appContext: Context?): SerialPortComm {
        return SerialPortComm()
    }

    fun createKey(devPath: String, baudrate: Int): SerialPortKey {
        return SerialPortKey(devPath, baudrate)
    }

    override fun sendData(commKey: SerialPortKey, data: ByteArray) {
        getComm(commKey)?.sendData(null, data)
    }
    override val name: String get() {
        return "SerialPortCommManager"
    }

    override fun toLookupArgs(commKey: SerialPortKey): Array<String> {
        // The baud rate is passed as text alongside the path, for example ["/dev/ttyS1",
        // "115200"].
        return arrayOf(commKey.devPath, commKey.baudrate.toString())
    }
}
