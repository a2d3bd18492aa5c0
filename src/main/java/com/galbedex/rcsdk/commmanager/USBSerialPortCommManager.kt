/*
 * Singleton for USB serial links. Unlike the TCP and UDP managers, it hands the app context to
 * each new USBSerialPortComm. Its lookup arguments carry the baudrate as well as the device name.
 */
package com.galbedex.rcsdk.commmanager

import android.content.Context
import com.galbedex.rcsdk.transport.USBSerialPortComm

object USBSerialPortCommManager : CommManager<USBSerialPortCommKey, USBSerialPortComm>() {

    override val name: String
        get() = "USBSerialPortCommManager"

    override fun createComm(appContext: Context?) = USBSerialPortComm(appContext)

    fun createKey(deviceName: String, baudrate: Int) = USBSerialPortCommKey(deviceName, baudrate)

    override fun sendData(commKey: USBSerialPortCommKey, data: ByteArray) {
        getComm(commKey)?.sendData(null, data)
    }

    override fun toLookupArgs(commKey: USBSerialPortCommKey): Array<String> {
        return arrayOf(commKey.deviceName, commKey.baudrate.toString())
    }

    /**
     * A getter with no backing field, so callers always read the same value.
     */
    val timeout: Long
        get() = 2000L
}
